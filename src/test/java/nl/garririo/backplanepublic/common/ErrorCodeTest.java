/*
 * Checks that error-code enums map numbers back to their constants, that an error response
 * survives conversion to bytes and makes a waiting task throw, and that a response with streamed
 * output writes the same JSON as its tree form.
 */
package nl.garririo.backplanepublic.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.StringWriter;

import nl.garririo.backplane.appbase.library.DefaultErrorCode;
import nl.garririo.backplanepublic.client.AsyncTask;
import nl.miderel.bimworks.actions.BimWorksErrorCode;

import org.junit.jupiter.api.Test;

class ErrorCodeTest {

	@Test
	void fromCodeFindsTheConstantOrNull() {
		// fromCode gives the constant for a known number and null for one no constant has, such as
		// 0 or 13.
		assertEquals(DefaultErrorCode.TASK_NOT_FOUND, DefaultErrorCode.fromCode(3));
		assertNull(DefaultErrorCode.fromCode(0));
		assertEquals(BimWorksErrorCode.INVALID_API_TOKEN, BimWorksErrorCode.fromCode(33));
		assertNull(BimWorksErrorCode.fromCode(13));
		// Since fromCode must return each constant for its own code, this loop fails if two
		// constants share a code.
		for (BimWorksErrorCode code : BimWorksErrorCode.values()) {
			assertEquals(code, BimWorksErrorCode.fromCode(code.getCode()));
		}
	}

	@Test
	void errorResponseReadFromBytesGivesItsEnumAndThrows() {
		AsyncTask task = new AsyncTask(null, null, new Request("LoginWithApiToken"));
		Response sent = new Response(BimWorksErrorCode.INVALID_API_TOKEN, "Unknown token");
		// The shared id ties the response read back below to this task when it is passed to
		// update.
		sent.setId(task.getId());

		Response read = Response.fromBytes(sent.toMessageBytes());
		assertEquals(BimWorksErrorCode.INVALID_API_TOKEN, read.getErrorCode(getClass().getClassLoader()));

		task.update(read);
		ExecuteException thrown = assertThrows(ExecuteException.class, task::await);
		// The thrown error code reports the enum type's name and the constant's number, 33, rather
		// than the constant itself.
		assertEquals("BimWorksErrorCode", thrown.getErrorCode().name());
		assertEquals(33, thrown.getErrorCode().getCode());
		assertEquals("Unknown token", thrown.getUserSafeMessage());
	}

	@Test
	void streamedErrorResponseKeepsItsFieldsAndHasNoErrorCode() throws Exception {
		Response response = new Response("r1");
		response.setError(Response.createError(DefaultErrorCode.TASK_NOT_FOUND, "gone"));
		// An error built through createError and set directly yields no error code here.
		assertNull(response.getErrorCode(getClass().getClassLoader()));

		response.setOutput((JsonStreamer) gen -> gen.writeString("streamed"));
		StringWriter written = new StringWriter();
		try (JsonGenerator gen = Response.OBJECT_MAPPER.createGenerator(written)) {
			response.toJson(gen);
		}
		// The expected tree is toJson with "output" set to what the streamer writes, so the
		// streamed form must match the tree form field for field.
		ObjectNode expected = response.toJson().put("output", "streamed");
		assertEquals(expected, Response.OBJECT_MAPPER.readTree(written.toString()));
	}
}

/*
 * Checks Request: that its byte form carries id, task, input, auth, streams, time-out and
 * registrations, that its validators reject absent, mistyped and unknown fields with the right
 * error codes, and that each request gets its own id while bad bytes fail.
 */
package nl.garririo.backplanepublic.common;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.UncheckedIOException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class RequestTest {

	@Test
	void bytesRoundTripKeepsTheRequest() {
		// getUsername later reads "ann" from this auth's input object.
		ObjectNode auth = Request.createObjectNode();
		auth.putObject("input").put("username", "ann");
		auth.put("hmac", "abc");
		Request request = new Request("UploadModel").setProject("BimRepository").put("name", "house.ifc");
		request.auth(auth).attachStream("stream-1").setTimeOut(30, TimeUnit.SECONDS);
		request.setAutoRegisterResponseTypes(new Registration(ResponseType.LOG, Set.of("upload")));

		// The byte constructor parses what toBytes wrote.
		Request read = new Request(request.toBytes());

		assertEquals(request.getId(), read.getId());
		// Task identifier and registrations are compared through their JSON forms.
		assertEquals(request.getTaskIdentifier().toJson(), read.getTaskIdentifier().toJson());
		assertEquals(request.getInput(), read.getInput());
		assertEquals(auth, read.getAuth());
		assertEquals("ann", read.getUsername());
		// No remote address was set, so none comes back.
		assertNull(read.getRemoteAddr());
		assertEquals(Set.of("stream-1"), read.getAttachedStreams());
		assertEquals(30, read.getTimeOut());
		assertEquals(TimeUnit.SECONDS, read.getTimeUnit());
		assertEquals(request.getAutoRegisterResponseTypes().toJson(), read.getAutoRegisterResponseTypes().toJson());
	}

	@Test
	void validatorsRefuseMissingWrongAndUnknownInput() throws Exception {
		// name holds a valid TimeUnit constant name, count a number, unit a name no TimeUnit has,
		// and node a UUID.
		UUID node = UUID.randomUUID();
		Request request = new Request("Task").put("name", "MINUTES").put("count", 3L).put("unit", "FORTNIGHTS")
				.put("node", node);
		// A validator that requires a string node and returns its text.
		Validation text = new Validation() {
			@Override
			public JsonNodeType getNodeType() {
				return JsonNodeType.STRING;
			}

			@Override
			public Object validate(String fieldName, JsonNode value) {
				return value.asText();
			}
		};

		assertEquals("MINUTES", request.validateInput("name", text));
		assertThrows(MissingFieldException.class, () -> request.validateInput("absent", text));
		// The validator itself would accept the number 3, so the failure must come from
		// validateInput checking the node type STRING first.
		assertThrows(InvalidFieldValueException.class, () -> request.validateInput("count", text));
		// validateEnum matches the text to a constant name, so "MINUTES" gives TimeUnit.MINUTES.
		assertEquals(TimeUnit.MINUTES, request.validateEnum("name", TimeUnit.class));
		// An unknown name and an absent field both raise RequestValidationException, told apart by
		// INVALID_FIELD_VALUE and MISSING_FIELD.
		RequestValidationException unknown = assertThrows(RequestValidationException.class, () -> request.validateEnum("unit", TimeUnit.class));
		assertEquals(CommonErrorCode.INVALID_FIELD_VALUE, unknown.getErrorCode());
		RequestValidationException absent = assertThrows(RequestValidationException.class, () -> request.validateEnum("absent", TimeUnit.class));
		assertEquals(CommonErrorCode.MISSING_FIELD, absent.getErrorCode());
		assertEquals(node, request.validateUuid("node"));
		RequestValidationException missing = assertThrows(RequestValidationException.class, () -> request.validateUuid("absent"));
		assertEquals(CommonErrorCode.MISSING_FIELD, missing.getErrorCode());
	}

	@Test
	void requestsGetTheirOwnIdsAndBadBytesThrow() {
		Request request = new Request("BimRepository", "UploadModel");
		// Same project and task name, yet the two requests are unequal since each gets its own id.
		assertNotEquals(request, new Request("BimRepository", "UploadModel"));
		assertEquals(request.getId().substring(0, 8), request.getShortId());
		// Truncated JSON bytes surface as UncheckedIOException rather than a checked exception.
		assertThrows(UncheckedIOException.class, () -> new Request("{\"payload\":{\"task\":".getBytes(UTF_8)));
	}
}

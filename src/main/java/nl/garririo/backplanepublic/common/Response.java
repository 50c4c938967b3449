/*
 * Represents one reply message as a JSON tree: an optional error object, an output value, sets of
 * attached stream descriptors and a debug flag, added on top of what JsonUpdate's toJson writes.
 * Factory methods and the put and add helpers build the output. The put methods create it lazily
 * as an object on first use, and add creates it as an array. toJson assembles the wire form and
 * toMessageBytes turns it into UTF-8 bytes, while setData and fromBytes read that form back. A
 * JsonStreamer can supply the output instead when writing through a JsonGenerator.
 */
package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.DoubleNode;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.common.base.Charsets;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Response extends JsonUpdate {

	/**
	 * Shared by every instance and static factory, so its configuration applies to all trees built
	 * and written here.
	 */
	public final static ObjectMapper OBJECT_MAPPER = new ObjectMapper();
	private static final Logger LOGGER = LoggerFactory.getLogger(Response.class);
	static {
		// Adds java.time support and writes dates as ISO-8601 text instead of numeric timestamps.
		OBJECT_MAPPER.registerModule(new JavaTimeModule());
		OBJECT_MAPPER.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
	}
	public final static Response EMPTY = null;
	private Set<NewStreamDescriptor> attachedNewStreams;
	/**
	 * Output value; null means not set yet, which getOutput, put and add turn into an object or
	 * array on first use, and which toJson writes as JSON null.
	 */
	private JsonNode output;
	/**
	 * Its presence alone marks the response as an error for hasError and hasErrorCode.
	 */
	private ObjectNode errorNode;
	private Set<StreamDescriptor> attachedStreams;
	/**
	 * When set, toJson(JsonGenerator) writes the output from this streamer instead of from the
	 * output field.
	 */
	private JsonStreamer outputAsStreamer;
	private boolean debug;

	/**
	 * domain_full and type are what getErrorCode later uses to load the enum class and constant
	 * back, so type round-trips only when the code's toString is its constant name.
	 */
	public Response(ErrorCode code) {
		super((String) null);
		errorNode = createObject();
		errorNode.put("code", code.getCode());
		errorNode.put("type", code.toString());
		errorNode.put("domain_full", code.getClass().getName());
		errorNode.put("domain", code.getClass().getSimpleName());
		errorNode.put("message", code.getMessage());
		output = null;
	}

	public Response() {
		super((String) null);
	}

	public Response(ErrorCode code, String userSafeMessage) {
		this(code);
		errorNode.put("userSafeMessage", userSafeMessage);
	}

	/**
	 * Adds the full printed stack trace and replaces the code's message with the exception's
	 * message, which may be null.
	 */
	public Response(ErrorCode code, Throwable e) {
		this(code);
		StringWriter s = new StringWriter();
		PrintWriter p = new PrintWriter(s);
		e.printStackTrace(p);
		errorNode.put("stacktrace", s.toString());
		errorNode.put("message", e.getMessage());
	}

	/**
	 * The node must carry id, else asText is called on null and throws NullPointerException; a
	 * missing output key leaves output null.
	 */
	public Response(ObjectNode node) {
		super((String) null);
		setId(node.get("id").asText());
		if (node.has("error")) {
			setError(node.get("error"));
		}
		setOutput(node.get("output"));
	}

	public Response(String id, ArrayNode out) {
		super(id);
		output = out;
	}

	public Response(String id) {
		super(id);
	}

	public Response(byte[] data) {
		super(data);
	}

	public ObjectNode getErrorNode() {
		return errorNode;
	}

	public boolean hasError() {
		return errorNode != null;
	}

	/**
	 * Uses a fresh ObjectMapper and a null id; the array stays empty until add is called.
	 */
	public static Response createArrayResponse() {
		ArrayNode node = new ObjectMapper().createArrayNode();
		return new Response(null, node);
	}

	public static Response newResponseByOutput(ObjectNode json) {
		Response response = new Response();
		response.setOutput(json);
		return response;
	}

	/**
	 * Unlike a bare new Response, whose output is created on demand, this output is JSON null:
	 * toJson writes null and getOutput returns Java null.
	 */
	public static Response newNullResponse() {
		Response response = new Response();
		response.output = NullNode.getInstance();
		return response;
	}

	@Override
	public byte[] toMessageBytes() {
		ObjectNode json = toJson();
		StringWriter writer = new StringWriter();
		try {
			OBJECT_MAPPER.writeValue(writer, json);
			return writer.toString().getBytes(Charsets.UTF_8);
		} catch (JsonGenerationException e) {
			LOGGER.error("", e);
		} catch (JsonMappingException e) {
			LOGGER.error("", e);
		} catch (IOException e) {
			LOGGER.error("", e);
		}
		return null;
	}

	public static Response newObjectResponse() {
		Response response = new Response();
		response.output = OBJECT_MAPPER.createObjectNode();
		return response;
	}

	@Override
	public ResponseType getResponseType() {
		return ResponseType.RESPONSE;
	}

	/**
	 * The put and set methods create an empty object on first use; if output already holds an
	 * array or scalar, the cast throws ClassCastException.
	 */
	public void set(String key, JsonNode value) {
		if (output == null) {
			output = createObject();
		}
		ObjectNode o = (ObjectNode) output;
		o.set(key, value);
	}

	public void put(String key, boolean value) {
		if (output == null) {
			output = createObject();
		}
		ObjectNode o = (ObjectNode) output;
		o.put(key, value);
	}

	public void put(String key, int value) {
		if (output == null) {
			output = createObject();
		}
		ObjectNode o = (ObjectNode) output;
		o.put(key, value);
	}

	public void put(String key, String value) {
		if (output == null) {
			output = createObject();
		}
		ObjectNode o = (ObjectNode) output;
		o.put(key, value);
	}

	public boolean hasErrorCode() {
		return errorNode != null;
	}

	public void put(String key, long value) {
		if (output == null) {
			output = createObject();
		}
		ObjectNode o = (ObjectNode) output;
		o.put(key, value);
	}

	public static ObjectNode createObject() {
		return OBJECT_MAPPER.createObjectNode();
	}

	public ObjectNode addObject() {
		ObjectNode node = OBJECT_MAPPER.createObjectNode();
		add(node);
		return node;
	}

	/**
	 * Starts an array on first use; appending to an output that is an object or scalar throws
	 * RuntimeException rather than replacing it.
	 */
	public void add(JsonNode node) {
		if (output == null) {
			output = createArray();
		}
		if (output instanceof ArrayNode) {
			ArrayNode a = (ArrayNode) output;
			a.add(node);
			return;
		}
		throw new RuntimeException("No array");
	}

	public static ArrayNode createArray() {
		return OBJECT_MAPPER.createArrayNode();
	}

	public ArrayNode getArrayOutput() {
		if (output == null) {
			output = createArray();
		}
		return (ArrayNode) output;
	}

	/**
	 * An unset output becomes, and stays, an empty object; a JSON null output comes back as Java
	 * null; any other node is returned as it is.
	 */
	public JsonNode getOutput() {
		if (output == null) {
			output = createObject();
		} else {
			if (output instanceof NullNode) {
				return null;
			} else if (output instanceof BooleanNode) {
				return output;
			}
		}
		return output;
	}

	public void setOutput(JsonNode out) {
		output = out;
	}

	/**
	 * Appends only the Long entries of the list, skipping other Number types; output must already
	 * be an ArrayNode.
	 */
	public void setOutput(List<Number> list) {
		for (Number i : list) {
			if (i instanceof Long) {
				((ArrayNode) output).add((Long) i);
			}
		}
	}

	@Override
	public String toString() {
		return toJson().toString();
	}

	public ObjectNode getObjectOutput() {
		return (ObjectNode) getOutput();
	}

	public void setError(JsonNode error) {
		errorNode = (ObjectNode) error;
	}

	@Override
	public void setData(ObjectNode data) {
		if (data.has("output")) {
			output = data.get("output");
		}
		if (data.has("error")) {
			errorNode = (ObjectNode) data.get("error");
		}
		if (data.has("streams")) {
			attachedStreams = new HashSet<>();
			for (JsonNode i : (ArrayNode) data.get("streams")) {
				attachedStreams.add(StreamDescriptor.fromJson((ObjectNode) i));
			}
		}
		if (data.has("newstreams")) {
			attachedNewStreams = new HashSet<>();
			for (JsonNode i : (ArrayNode) data.get("newstreams")) {
				attachedNewStreams.add(OBJECT_MAPPER.convertValue((ObjectNode) i, NewStreamDescriptor.class));
			}
		}
	}

	@Override
	public ObjectNode toJson() {
		ObjectNode json = super.toJson();
		if (errorNode != null) {
			json.set("error", errorNode);
		}
		if (output != null) {
			json.set("output", output);
		} else {
			json.set("output", NullNode.getInstance());
		}
		if (attachedStreams != null && !attachedStreams.isEmpty()) {
			ArrayNode attachedStreamsA = OBJECT_MAPPER.createArrayNode();
			for (StreamDescriptor sd : attachedStreams) {
				attachedStreamsA.add(sd.toJson());
			}
			json.set("streams", attachedStreamsA);
		}
		if (attachedNewStreams != null && !attachedNewStreams.isEmpty()) {
			ArrayNode attachedNewStreamsA = OBJECT_MAPPER.createArrayNode();
			for (NewStreamDescriptor sd : attachedNewStreams) {
				attachedNewStreamsA.add(OBJECT_MAPPER.convertValue(sd, ObjectNode.class));
			}
			json.set("newstreams", attachedNewStreamsA);
		}
		if (debug) {
			json.put("debug", true);
		}
		return json;
	}

	public Set<StreamDescriptor> getAttachedStreams() {
		return attachedStreams;
	}

	public Set<NewStreamDescriptor> getAttachedNewStreams() {
		return attachedNewStreams;
	}

	@Override
	public String getSubType() {
		return null;
	}

	/**
	 * Returns null when there is no error, when it lacks domain_full or type, when the class is not
	 * an enum, or when it cannot be loaded. An unknown type name makes Enum.valueOf throw
	 * IllegalArgumentException.
	 */
	public ErrorCode getErrorCode(ClassLoader classLoader) {
		if (errorNode == null || !errorNode.hasNonNull("domain_full") || !errorNode.hasNonNull("type")) {
			return null;
		}
		try {
			Class<?> clazz = classLoader.loadClass(errorNode.get("domain_full").asText());
			if (!clazz.isEnum()) {
				return null;
			}
			// The raw cast lets valueOf work on a class known only at run time; type must equal a
			// constant's name exactly.
			return (ErrorCode) Enum.valueOf((Class<Enum>) clazz, errorNode.get("type").asText());
		} catch (ClassNotFoundException e) {
			LOGGER.error("", e);
		}
		return null;
	}

	/*
	 * Special static factory methods
	 */
	public static Response fromBytes(byte[] bytes) {
		// Parses once just to read type, then hands the same bytes to the byte-array constructor.
		// A missing type or ASYNC_RESPONSE yields null, and any other type throws a
		// RuntimeException that the catches below do not handle. Malformed JSON is logged with its
		// raw text and yields null.
		try {
			ObjectNode json = new ObjectMapper().readValue(bytes, ObjectNode.class);
			if (!json.has("type")) {
				return null;
			}
			String type = json.get("type").asText();
			if (type.equals("RESPONSE")) {
				return new Response(bytes);
			} else if (type.equals("ASYNC_RESPONSE")) {
				return null;
			}
			throw new RuntimeException();
		} catch (JsonParseException e) {
			LOGGER.error("", e);
			LOGGER.error(new String(bytes, Charsets.UTF_8));
		} catch (JsonMappingException e) {
			LOGGER.error(new String(bytes, Charsets.UTF_8));
			LOGGER.error(new String(bytes, Charsets.UTF_8), e);
		} catch (IOException e) {
			LOGGER.error(new String(bytes, Charsets.UTF_8));
			LOGGER.error("", e);
		}
		return null;
	}

	public static Response createBooleanResponse(boolean b) {
		Response response = new Response();
		response.setOutput(BooleanNode.valueOf(b));
		return response;
	}

	public static Response createLongResponse(long l) {
		Response response = new Response();
		response.setOutput(LongNode.valueOf(l));
		return response;
	}

	public static Response createStringResponse(String value) {
		Response response = new Response();
		response.setOutput(TextNode.valueOf(value));
		return response;
	}

	public static Response createObjectResponse(ObjectNode output) {
		Response response = new Response();
		response.setOutput(output);
		return response;
	}

	public static Response createResponse(JsonNode output) {
		Response response = new Response();
		response.setOutput(output);
		return response;
	}

	public static Response createObjectResponse() {
		Response response = new Response();
		response.output = OBJECT_MAPPER.createObjectNode();
		return response;
	}

	public static Response createErrorResponse(ErrorCode code) {
		return new Response(code);
	}

	/**
	 * The float is widened to double, so 0.1f is stored as 0.10000000149011612.
	 */
	public static Response createFloatResponse(float f) {
		Response response = new Response();
		response.setOutput(DoubleNode.valueOf(f));
		return response;
	}

	@Override
	public boolean isDebug() {
		return debug;
	}

	@Override
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public static Response createErrorResponse(ErrorCode code, String userSafeMessage) {
		return new Response(code, userSafeMessage);
	}

	public static Response createArrayResponse(ArrayNode node) {
		Response response = new Response();
		response.setOutput(node);
		return response;
	}

	/**
	 * Goes through getOutput, so an unset output becomes an object first.
	 */
	public void put(String key, double value) {
		getObjectOutput().put(key, value);
	}

	public static Response createStreamResponse(StreamDescriptor sd) {
		Response r = new Response();
		r.addStream(sd);
		return r;
	}

	/**
	 * Meant for error responses only; without an error object this throws NullPointerException.
	 */
	public void setErrorPayload(JsonNode payload) {
		errorNode.set("payload", payload);
	}

	/**
	 * Builds a standalone error object holding just code and userSafeMessage, not attached to any
	 * response.
	 */
	public static ObjectNode createError(ErrorCode code, String message) {
		ObjectNode error = OBJECT_MAPPER.createObjectNode();
		error.put("code", code.getCode());
		error.put("userSafeMessage", message);
		return error;
	}

	/**
	 * Unlike add(JsonNode), this and add(String) do not create the array, so output must already
	 * be an ArrayNode.
	 */
	public void add(double value) {
		((ArrayNode) output).add(value);
	}

	public void add(String s) {
		((ArrayNode) output).add(s);
	}

	public boolean hasStreams() {
		return attachedStreams != null && !attachedStreams.isEmpty();
	}

	/**
	 * The sets are created on first use, and duplicates are dropped by the descriptors' equals and
	 * hashCode; these methods return this for chaining.
	 */
	public Response addNewStream(NewStreamDescriptor nsd) {
		if (attachedNewStreams == null) {
			attachedNewStreams = new HashSet<>();
		}
		attachedNewStreams.add(nsd);
		return this;
	}

	public Response addStream(StreamDescriptor sd) {
		if (attachedStreams == null) {
			attachedStreams = new HashSet<>();
		}
		attachedStreams.add(sd);
		return this;
	}

	public void setOutput(JsonStreamer streamer) {
		outputAsStreamer = streamer;
	}

	public JsonStreamer getOutputAsStreamer() {
		return this.outputAsStreamer;
	}

	@Override
	public boolean canBeStreamed() {
		return this.outputAsStreamer != null;
	}

	@Override
	public void toJson(JsonGenerator gen) throws IOException {
		ObjectNode json = toJson();
		if (outputAsStreamer != null) {
			gen.writeStartObject();
			json.remove("output");
			for (Map.Entry<String, JsonNode> field : json.properties()) {
				gen.writeFieldName(field.getKey());
				OBJECT_MAPPER.writeTree(gen, field.getValue());
			}
			gen.writeFieldName("output");
			outputAsStreamer.stream(gen);
			gen.writeEndObject();
			json.set("output", output);
		} else {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Converts any Java value into a tree with the shared mapper, dates as ISO text, then appends
	 * it like add(JsonNode).
	 */
	public void add(Object o) {
		add(OBJECT_MAPPER.convertValue(o, JsonNode.class));
	}

	/**
	 * Copies the elements, sorts the copy and installs a new array, so an ArrayNode obtained
	 * earlier from getArrayOutput keeps the old order; a non-array output fails in getArrayOutput.
	 */
	public void sortOutputArray(Comparator<JsonNode> c) {
		ArrayNode a = getArrayOutput();
		List<JsonNode> list = new ArrayList<>(a.size());
		for (JsonNode i : a) {
			list.add(i);
		}
		list.sort(c);
		output = new ArrayNode(OBJECT_MAPPER.getNodeFactory(), list);
	}

}

/*
 * Request holds a task identifier, a JSON input node, an optional auth object and routing and
 * timing metadata, and converts between itself and a JSON envelope. In that envelope, task and
 * input sit under "payload" and the metadata sits at the top level. The no-argument and task-name
 * constructors give the request a random UUID id, while the JSON and byte constructors read fields
 * through initFromJson; toJson and toBytes write most of them back. The input is created on
 * demand, and the validate methods read typed fields from it, throwing RequestValidationException
 * or its subclasses. Equality and hashing depend on id alone.
 */
package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import nl.garririo.backplanepublic.common.library.InvalidEndPointException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Request {

	private static final Logger LOGGER = LoggerFactory.getLogger(Request.class);
	/**
	 * One shared mapper parses bytes, creates object and array nodes, and serializes in toBytes.
	 */
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
	private TaskIdentifier taskIdentifier = new TaskIdentifier();
	private String username;
	private String requestTemplateId;
	private String id;
	private ObjectNode auth;
	private JsonNode input;
	/**
	 * -1 means no submit time was set; toJson writes it as is.
	 */
	private long submitMillis = -1;
	private boolean sync;
	private String remoteAddr;
	/**
	 * As a set, attaching the same stream twice keeps one entry; HashSet gives no fixed order for
	 * the "streams" array.
	 */
	private Set<String> attachedStreams = new HashSet<>();
	private Registration autoRegisterResponseTypes;
	private String groupId;
	/**
	 * Together with timeUnit this gives a default timeout of 10 minutes; JSON can override either
	 * part on its own.
	 */
	private long timeOut = 10;
	private TimeUnit timeUnit = TimeUnit.MINUTES;
	private String virtualHost;
	private EndPointId endPointId;
	private boolean debug;
	/**
	 * Held only in memory; toJson never writes it.
	 */
	private Object httpRequest;
	private UUID nodeUuid;

	public Request() {
		id = UUID.randomUUID().toString();
	}

	/**
	 * No id is generated here, so id stays null when the JSON has no "id" field.
	 */
	public Request(JsonNode jsonNode) {
		initFromJson(jsonNode);
	}

	private void initFromJson(JsonNode jsonNode) {
		// "payload" and "payload.task" must both be present objects; otherwise the cast or the
		// dereference throws before any other field is read.
		ObjectNode payload = (ObjectNode) jsonNode.get("payload");
		taskIdentifier = TaskIdentifier.from((ObjectNode) payload.get("task"));
		if (jsonNode.has("id")) {
			id = jsonNode.get("id").asText();
		}

		if (jsonNode.has("endPointId")) {
			try {
				// An unparsable endpoint id is logged and left null so the rest of the envelope
				// still loads.
				endPointId = EndPointId.fromString(jsonNode.get("endPointId").asText());
			} catch (InvalidEndPointException e) {
				LOGGER.info("", e);
			}
		}

		if (jsonNode.has("auth")) {
			auth = (ObjectNode) jsonNode.get("auth");
			// The username field is taken only from auth.input.username, and only at parse time.
			if (auth.has("input") && auth.get("input").has("username")) {
				username = auth.get("input").get("username").asText();
			}
		}

		if (jsonNode.has("autoRegisterResponseTypes")) {
			ObjectNode autoRegisterResponseTypesNode = (ObjectNode) jsonNode.get("autoRegisterResponseTypes");
			// An empty object leaves the field null, which matches toJson omitting it when null.
			if (autoRegisterResponseTypesNode.size() > 0) {
				autoRegisterResponseTypes = new Registration(autoRegisterResponseTypesNode);
			}
		}

		if (jsonNode.has("virtualHost")) {
			virtualHost = jsonNode.get("virtualHost").asText();
		}

		if (payload.has("input")) {
			input = payload.get("input");
		}

		if (jsonNode.has("requestTemplateId")) {
			requestTemplateId = jsonNode.get("requestTemplateId").asText();
		}

		if(jsonNode.has("submitMillis")){
			submitMillis = jsonNode.get("submitMillis").asLong();
		}

		if(jsonNode.has("timeOut")){
			timeOut = jsonNode.get("timeOut").asLong();
		}

		if(jsonNode.has("timeUnit")){
			// The text must match a constant name exactly, e.g. "MINUTES"; "minutes" makes valueOf
			// throw IllegalArgumentException.
			timeUnit = TimeUnit.valueOf(jsonNode.get("timeUnit").asText());
		}

		// toJson always writes remoteAddr, even when it is null; hasNonNull keeps a JSON null from
		// turning into the text "null".
		if (jsonNode.hasNonNull("remoteAddr")) {
			remoteAddr = jsonNode.get("remoteAddr").asText();
		}

		if (jsonNode.has("streams")) {
			for (JsonNode node : ((ArrayNode) jsonNode.get("streams"))) {
				attachedStreams.add(node.asText());
			}
		}
		
		// A missing "sync" field means false.
		sync = jsonNode.has("sync") && jsonNode.get("sync").asBoolean();

		if(jsonNode.has("nodeUuid")){
			// Malformed text makes UUID.fromString throw IllegalArgumentException.
			nodeUuid = UUID.fromString(jsonNode.get("nodeUuid").asText());
		}

		if(jsonNode.has("groupId")){
			groupId = jsonNode.get("groupId").asText();
		}
	}

	public Request(String taskIdentifier) {
		this.taskIdentifier = new TaskIdentifier(taskIdentifier);
		id = UUID.randomUUID().toString();
	}

	/**
	 * Parse failures are thrown as UncheckedIOException.
	 */
	public Request(byte[] bytes) {
		// All three catches wrap the same way. A top-level value that is not a JSON object fails
		// in readValue and is wrapped too.
		try {
			initFromJson(OBJECT_MAPPER.readValue(bytes, ObjectNode.class));
		} catch (JsonParseException e) {
			throw new UncheckedIOException(e);
		} catch (JsonMappingException e) {
			throw new UncheckedIOException(e);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public Request(String projectName, String taskIdentifier) {
		this.taskIdentifier = new TaskIdentifier(taskIdentifier);
		this.taskIdentifier.setProjectName(projectName);
		id = UUID.randomUUID().toString();
	}

	/**
	 * sync, id, remoteAddr and submitMillis are always written; timeOut and timeUnit are written
	 * together only when a unit is set. Feeding the result to Request(JsonNode) restores these
	 * fields, but not debug or httpRequest.
	 */
	public ObjectNode toJson(){
		ObjectNode json = OBJECT_MAPPER.createObjectNode();
		ObjectNode payload = OBJECT_MAPPER.createObjectNode();
		json.set("payload", payload);
		payload.set("task", taskIdentifier.toJson());
		if(requestTemplateId != null){
			json.put("requestTemplateId", requestTemplateId);
		}
		// A null input is written as JSON null rather than left out.
		payload.set("input", input);

		json.put("sync", sync);
		json.put("id", id);
		json.put("remoteAddr", remoteAddr);

		if(timeUnit != null){
			json.put("timeOut", timeOut);
			json.put("timeUnit", timeUnit.name());
		}
		json.put("submitMillis", submitMillis);

		if(auth != null){
			json.set("auth", auth);
		}
		if(endPointId != null){
			// Written with getSpecifiedId and read back through EndPointId.fromString.
			json.put("endPointId", endPointId.getSpecifiedId());
		}
		if(!attachedStreams.isEmpty()){
			ArrayNode streamsJson = OBJECT_MAPPER.createArrayNode();
			json.set("streams", streamsJson);
			for(String stream: attachedStreams){
				streamsJson.add(stream);
			}
		}

		if(autoRegisterResponseTypes != null){
			json.set("autoRegisterResponseTypes", autoRegisterResponseTypes.toJson());
		}
		
		if(nodeUuid != null){
			json.put("nodeUuid", nodeUuid.toString());
		}
		
		if(virtualHost != null){
			json.put("virtualHost", virtualHost);
		}
		
		if(groupId != null){
			json.put("groupId", groupId);
		}
		
		return json;
	}

	/**
	 * The random id made by the constructor is replaced, and the task identifier keeps its
	 * default.
	 */
	public static Request fromId(String requestId) {
		Request request = new Request();
		request.setId(requestId);
		return request;
	}

	public String getId() {
		return id;
	}
	
	public String getShortId(){
		// Returns the text before the first '-', e.g. "123e4567" for "123e4567-e89b-...". An id
		// without '-' makes substring throw StringIndexOutOfBoundsException.
		return id.substring(0, id.indexOf("-"));
	}
	

	public void setId(String id) {
		this.id = id;
	}

	public String getToken(){
		if(!hasAuth()){
			return null;
		}
		// Null when there is no auth, or when "hmac" is missing or JSON null.
		return getAuth().hasNonNull("hmac") ? getAuth().get("hmac").asText() : null;
	}

	public Session getSession() {
		// The name is read from the current auth each time, not from the username field, so auth
		// set later through auth or setAuth is seen here; the fallback is "unknown".
		String username="unknown";
		if(getAuth() != null && getAuth().get("input") != null && getAuth().get("input").get("username") != null){
			username = getAuth().get("input").get("username").asText();
		}

		return new Session(getToken(), username);
	}

	public UUID getNodeUuid() {
		return nodeUuid;
	}
	

	public Request setNodeUuid(UUID nodeUuid) {
		this.nodeUuid = nodeUuid;
		return this;
	}

	public JsonNode getInput() {
		// Never returns null, but it can return a non-object node such as text or an array.
		if(input == null){
			input = createObject();
		}
		return input;
	}

	public ObjectNode getObjectInput() {
		// Any input that is not an object, including text, arrays and JSON null, is replaced by a
		// new empty object, and its old value is lost.
		if(input instanceof ObjectNode){
			return (ObjectNode)input;
		}
		input = OBJECT_MAPPER.createObjectNode();

		return (ObjectNode)input;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only id contributes, which keeps it consistent with equals.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Request other = (Request) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	public String getUsername() {
		return username;
	}

	public boolean hasAuth() {
		return auth != null;
	}

	public ObjectNode getAuth() {
		return auth;
	}

	public void setSync(boolean b){
		this.sync = b;
	}

	public boolean isSync() {
		return sync;
	}

	public void generateId() {
		id = UUID.randomUUID().toString();
	}

	public Request auth(ObjectNode auth) {
		this.auth = auth;
		return this;
	}

	public ObjectNode createObject() {
		return OBJECT_MAPPER.createObjectNode();
	}

	public void setInput(JsonNode input) {
		this.input = input;
	}

	public String getRequestTemplateId() {
		return requestTemplateId;
	}

	public void setRequestTemplateId(String requestTemplateId) {
		this.requestTemplateId = requestTemplateId;
	}

	public void setRemoteAddress(String remoteAddress) {
		this.remoteAddr = remoteAddress;
	}

	public String getRemoteAddr() {
		return remoteAddr;
	}

	public ArrayNode createArray() {
		return OBJECT_MAPPER.createArrayNode();
	}

	public Request attachStream(String streamId){
		attachedStreams.add(streamId);
		return this;
	}

	/**
	 * Returns the field itself, so changes made by callers show up in toJson.
	 */
	public Set<String> getAttachedStreams(){
		return attachedStreams;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	
	public String getGroupdId() {
		return groupId;
	}

	public Request setTimeOut(long timeOut, TimeUnit timeUnit){
		this.timeOut = timeOut;
		this.timeUnit = timeUnit;
		return this;
	}

	public void setSubmitMillis(long currentTimeMillis) {
		submitMillis = currentTimeMillis;
	}

	public long getSubmitMillis(){
		return submitMillis;
	}

	public long getTimeOut() {
		return timeOut;
	}

	public TimeUnit getTimeUnit() {
		return timeUnit;
	}
	
	/**
	 * The setters below change the shared taskIdentifier in place.
	 */
	public Request setTaskName(String taskName) {
		taskIdentifier.setTaskName(taskName);
		return this;
	}
	

	public Request setProject(String projectName) {
		taskIdentifier.setProjectName(projectName);
		return this;
	}
	

	public Request setBranch(String branchName) {
		taskIdentifier.setBranchName(branchName);
		return this;
	}

	/**
	 * Fields are mandatory by default.
	 */
	public <T> T validateInput(String fieldName, Validation validation) throws RequestValidationException {
		return validateInput(fieldName, validation, true);
	}

	public <T extends Enum<T>> T validateEnum(String fieldName, Class<T> enumClass) throws RequestValidationException {
		if(!enumClass.isEnum()){
			throw new RequestValidationException(CommonErrorCode.WRONG_ENUM, "Implementation error, wrong enum");
		}
		// This works on getInput, so a non-object input is not replaced; hasNonNull then returns
		// false and the field counts as missing.
		if(!getInput().hasNonNull(fieldName)){
			throw new RequestValidationException(CommonErrorCode.MISSING_FIELD, "Missing field "+fieldName);
		}
		String value = getInput().get(fieldName).asText();
		try{
			return Enum.valueOf(enumClass, value);
		} catch(IllegalArgumentException e){
			throw new RequestValidationException(CommonErrorCode.INVALID_FIELD_VALUE, "Invalid value for "+enumClass.getSimpleName());
		}
	}

	/**
	 * Checks run in this order: a missing or null mandatory field throws MissingFieldException, a
	 * missing or null optional field returns null, a wrong node type throws
	 * InvalidFieldValueException, and anything else goes to the validation. The cast to T is
	 * unchecked, so a mismatched T fails later at the caller.
	 */
	public <T> T validateInput(String fieldName, Validation validation, boolean mandatory) throws RequestValidationException {
		// Getting the object input may discard a non-object input, as in getObjectInput.
		ObjectNode node = getObjectInput();
		if(mandatory && ! node.hasNonNull(fieldName)){
			throw new MissingFieldException(fieldName);
		}
		if(!mandatory && (node.get(fieldName) == null || node.get(fieldName).isNull())){
			return null;
		}
		JsonNode inputForField = node.get(fieldName);

		if(inputForField.getNodeType() != validation.getNodeType()){
			throw new InvalidFieldValueException(fieldName, "Wrong node type, expected "+validation.getNodeType()+" but got "+inputForField.getNodeType());
		}

		return (T) validation.validate(fieldName, inputForField);
	}

	public String getVirtualHost() {
		return virtualHost;
	}

	public void setVirtualHost(String virtualHost) {
		this.virtualHost = virtualHost;
	}

	public Registration getAutoRegisterResponseTypes() {
		return autoRegisterResponseTypes;
	}

	@Override
	public String toString() {
		return "Request: "+taskIdentifier.toString();
	}

	public void setAutoRegisterResponseTypes(Registration autoRegisterResponseTypes) {
		this.autoRegisterResponseTypes = autoRegisterResponseTypes;
	}

	public static ObjectNode createObjectNode() {
		return OBJECT_MAPPER.createObjectNode();
	}

	public void setEndPointId(EndPointId endPointId) {
		this.endPointId = endPointId;
	}

	public EndPointId getEndPointId() {
		return endPointId;
	}

	public byte[] toBytes() {
		ObjectNode json = toJson();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			// On a write error, the stack trace is printed and whatever was written, possibly
			// nothing, is still returned.
			OBJECT_MAPPER.writeValue(baos, json);
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return baos.toByteArray();
	}

	public Request put(String field, String value){
		getObjectInput().put(field, value);
		return this;
	}
	
	public Request put(String field, UUID value){
		// A null UUID throws NullPointerException at toString.
		getObjectInput().put(field, value.toString());
		return this;
	}
	
	public Request put(String field, Long value){
		getObjectInput().put(field, value);
		return this;
	}

	public <T extends Enum<T>> T validateEnum(Class<T> enumClass) throws RequestValidationException {
		if(!enumClass.isEnum()){
			throw new RequestValidationException(CommonErrorCode.WRONG_ENUM, "Implementation error, wrong enum");
		}
		// The whole input is the value here: text input "SECONDS" with TimeUnit gives SECONDS,
		// while an object input gives empty text and fails as an invalid value.
		String value = getInput().asText();
		try{
			return Enum.valueOf(enumClass, value);
		} catch(IllegalArgumentException e){
			throw new RequestValidationException(CommonErrorCode.INVALID_FIELD_VALUE, "Invalid value for "+enumClass.getSimpleName());
		}
	}

	public boolean hasInput() {
		return input != null;
	}

	public void set(String field, JsonNode value) {
		getObjectInput().set(field, value);
	}

	public boolean getBoolean(String field) {
		// A missing field gives false; Jackson's asBoolean also turns the text "true" into true.
		return getObjectInput().has(field) && getObjectInput().get(field).asBoolean();

	}
	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}
	public void setAuth(ObjectNode auth) {
		this.auth = auth;
	}
	public Request put(String field, boolean value) {
		getObjectInput().put(field, value);
		return this;
	}
	public TaskIdentifier getTaskIdentifier() {
		return taskIdentifier;
	}

	public void setHttpServletRequest(Object httpServletRequest) {
		this.httpRequest = httpServletRequest;
	}

	public Object getHttpRequest() {
		return httpRequest;
	}

	public ObjectNode getPayload() {
		// Built like the payload in toJson, but through getInput, so a missing input comes out as
		// an empty object rather than null.
		ObjectNode payload = Response.createObject();
		payload.set("task", taskIdentifier.toJson());
		payload.set("input", getInput());
		return payload;
	}

	public UUID validateUuid(String fieldName) throws RequestValidationException {
		if(getObjectInput().hasNonNull(fieldName)){
			// Malformed text throws IllegalArgumentException from UUID.fromString, not
			// RequestValidationException.
			return UUID.fromString(getObjectInput().get(fieldName).asText());
		}
		throw new RequestValidationException(CommonErrorCode.MISSING_FIELD, "Missing field "+fieldName);
	}

	public void setTask(ObjectNode jsonNode) {
		taskIdentifier = TaskIdentifier.from(jsonNode);
	}

	public long validateLong(String fieldName) throws RequestValidationException {
		JsonNode node = getObjectInput().get(fieldName);
		// Only an absent field is rejected. A JSON null or non-numeric text such as "abc" gives 0
		// from asLong; validateInt does the same.
		if(node == null){
			throw new RequestValidationException(CommonErrorCode.MISSING_FIELD, "Missing field "+fieldName);
		}
		return node.asLong();
	}

	public int validateInt(String fieldName) throws RequestValidationException {
		JsonNode node = getObjectInput().get(fieldName);
		if(node == null){
			throw new RequestValidationException(CommonErrorCode.MISSING_FIELD, "Missing field "+fieldName);
		}
		return node.asInt();
	}

	public <T> T validateObject(String fieldName, Class<T> clazz) throws RequestValidationException {
		// A field that is present but not an object fails this cast with ClassCastException.
		ObjectNode node = (ObjectNode)getObjectInput().get(fieldName);

		if(node == null || node.isNull()){
			throw new RequestValidationException(CommonErrorCode.MISSING_FIELD, "Missing field "+fieldName);
		}

		// Conversion uses the mapper owned by Response, not this class's.
		return Response.OBJECT_MAPPER.convertValue(node, clazz);
	}

	public <T> T getInput(Class<T> clazz) {
		// Converts the whole input; with no input set, the converted value is an empty object.
		return Response.OBJECT_MAPPER.convertValue(getInput(), clazz);
	}

}

// A stand-in for the BIM repository server, for development and tests; not the real server.
package nl.miderel.bimworks.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import nl.garririo.backplanepublic.common.CommonErrorCode;
import nl.garririo.backplanepublic.common.ExecuteException;
import nl.garririo.backplanepublic.common.Request;
import nl.garririo.backplanepublic.common.ResponseType;

/**
 * One request being carried out: what a task's handler gets to read its input and its caller,
 * take the streams uploaded for it and push updates to the endpoints registered for it.
 */
public class Call {
    /** Carries out one task; the returned node is the output of its Response. */
    @FunctionalInterface
    public interface Handler {
        JsonNode run(Call call) throws ExecuteException;
    }

    public final StubServer server;
    public final Request request;
    public final ObjectNode input;
    /** The verified auth's input (username, user_uuid, credentials), or null without auth. */
    public final ObjectNode user;

    Call(StubServer server, Request request, ObjectNode user) {
        this.server = server;
        this.request = request;
        this.input = request.getObjectInput();
        this.user = user;
    }

    public String username() {
        return user == null ? null : user.get("username").asText();
    }

    public String text(String field) throws ExecuteException {
        if (!input.hasNonNull(field)) {
            throw new ExecuteException(CommonErrorCode.MISSING_FIELD, "Missing field " + field);
        }
        return input.get(field).asText();
    }

    public UUID uuid(String field) throws ExecuteException {
        try {
            return UUID.fromString(text(field));
        } catch (IllegalArgumentException e) {
            throw new ExecuteException(CommonErrorCode.INVALID_FIELD_VALUE, "Not a uuid: " + field);
        }
    }

    /** The bytes of the request's attached streams that arrived on /upload, taken from the store. */
    public List<byte[]> streams() {
        List<byte[]> streams = new ArrayList<>();
        for (String key : request.getAttachedStreams()) {
            byte[] bytes = server.uploads.remove(key);
            if (bytes != null) {
                streams.add(bytes);
            }
        }
        return streams;
    }

    /** Pushes an update of this task to every endpoint registered for its type and tag. */
    public void push(ResponseType type, String subType, JsonNode data) {
        server.push(request.getId(), type, subType, data);
    }
}

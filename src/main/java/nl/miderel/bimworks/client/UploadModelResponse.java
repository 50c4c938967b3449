package nl.miderel.bimworks.client;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * The output of a finished model upload, kept as the server sent it.
 */
public class UploadModelResponse {
    private final ObjectNode output;

    public UploadModelResponse(ObjectNode output) {
        this.output = output;
    }

    public ObjectNode getOutput() {
        return output;
    }
}

/*
 * Carries one error record tied to a tree node, bound to JSON by Jackson under snake_case property
 * names. It holds the node and model identifiers, free-form metadata, who created it and when, its
 * deleted status, a filename and the error message. Each field has a plain getter and setter with
 * no validation or logic, so any field may be null.
 */
package nl.miderel.bimworks.client;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDateTime;
import java.util.UUID;

import nl.miderel.bimworks.NodeVersionDeletedStatus;

public class TreeNodeError {

    /**
     * Identifier of this error record itself, distinct from the node it concerns, which is in
     * nodeUuid.
     */
    @JsonProperty("uuid")
    private UUID uuid;

    @JsonProperty("node_uuid")
    private UUID nodeUuid;

    /**
     * Kept as an untyped JSON tree, so the metadata field is accepted in any shape without a fixed
     * schema.
     */
    @JsonProperty("metadata")
    private JsonNode metadata;

    /**
     * A LocalDateTime carries no zone or offset, so this timestamp is read and written without
     * time-zone information.
     */
    @JsonProperty("created_on")
    private LocalDateTime createdOn;

    @JsonProperty("created_by")
    private String createdBy;

    @JsonProperty("model_uuid")
    private UUID modelUuid;

    @JsonProperty("deleted_status")
    private NodeVersionDeletedStatus deletedStatus;

    @JsonProperty("filename")
    private String filename;

    @JsonProperty("error_message")
    private String errorMessage;


    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getNodeUuid() {
        return nodeUuid;
    }

    public void setNodeUuid(UUID nodeUuid) {
        this.nodeUuid = nodeUuid;
    }

    public JsonNode getMetadata() {
        return metadata;
    }

    public void setMetadata(JsonNode metadata) {
        this.metadata = metadata;
    }

    public LocalDateTime getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(LocalDateTime createdOn) {
        this.createdOn = createdOn;
    }

    public UUID getModelUuid() {
        return modelUuid;
    }

    public void setModelUuid(UUID modelUuid) {
        this.modelUuid = modelUuid;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public NodeVersionDeletedStatus getDeletedStatus() {
        return deletedStatus;
    }

    public void setDeletedStatus(NodeVersionDeletedStatus deletedStatus) {
        this.deletedStatus = deletedStatus;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

}

package nl.miderel.bimworks.client;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;
import java.util.UUID;

import nl.miderel.bimworks.NodeVersionDeletedStatus;

/**
 * Jackson bean for one uploaded version of a model node. Each JsonProperty fixes the snake_case
 * JSON key of the wire format.
 */
public class TreeNodeVersion {

    @JsonProperty("uuid")
    private UUID uuid;

    @JsonProperty("node_uuid")
    private UUID nodeUuid;

    @JsonProperty("filename")
    private String filename;

    /**
     * Size of the uploaded file in bytes.
     */
    @JsonProperty("filesize")
    private long filesize;

    @JsonProperty("created_on")
    private LocalDateTime createdOn;

    @JsonProperty("created_by")
    private String createdBy;

    @JsonProperty("deleted_status")
    private NodeVersionDeletedStatus deletedStatus;


    public UUID getUuid() {
        return uuid;
    }

    public UUID getNodeUuid() {
        return nodeUuid;
    }

    public String getFilename() {
        return filename;
    }

    public long getFilesize() {
        return filesize;
    }

    public LocalDateTime getCreatedOn() {
        return createdOn;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public NodeVersionDeletedStatus getDeletedStatus() {
        return deletedStatus;
    }

}

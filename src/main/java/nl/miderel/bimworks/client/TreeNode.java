package nl.miderel.bimworks.client;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;
import java.util.UUID;

import nl.miderel.bimworks.NodeVersionDeletedStatus;

/**
 * Jackson bean for a node of the tree, a folder or a model. Each JsonProperty fixes the
 * snake_case JSON key of the wire format.
 */
public class TreeNode {

    @JsonProperty("uuid")
    private UUID uuid;

    /**
     * Null for the root node.
     */
    @JsonProperty("parent_node_uuid")
    private UUID parentNodeUuid;

    @JsonProperty("name")
    private String name;

    @JsonProperty("folder")
    private boolean folder;

    @JsonProperty("created_on")
    private LocalDateTime createdOn;

    @JsonProperty("created_by")
    private String createdBy;

    @JsonProperty("deleted_status")
    private NodeVersionDeletedStatus deletedStatus;


    public UUID getUuid() {
        return uuid;
    }

    public UUID getParentNodeUuid() {
        return parentNodeUuid;
    }

    public String getName() {
        return name;
    }

    public boolean isFolder() {
        return folder;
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

/*
 * Client-side calls for the BimRepository node tree: creating, looking up, listing and deleting
 * nodes and their versions and errors. Most methods build a request with project BimRepository and
 * a task name, put their arguments into the input, and run it through
 * BimWorksClient.executeAsyncTask. That call waits up to 30 seconds and turns failures into
 * BimWorksException. Results come back as raw JSON, as a UUID parsed from the output text, or as
 * TreeNode or TreeNodeVersion objects converted by Jackson.
 */
package nl.miderel.bimworks.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import nl.garririo.backplanepublic.common.Request;
import nl.garririo.backplanepublic.common.Response;

public class FileSystemApi {
    /**
     * The client whose shared connection and executeAsyncTask every call here goes through.
     */
    private final BimWorksClient bimWorksClient;

    public FileSystemApi(BimWorksClient bimWorksClient) {
        this.bimWorksClient = bimWorksClient;
    }

    /**
     * Returns the new node's UUID, read from the task output as text. Output that is not a UUID
     * string makes UUID.fromString throw IllegalArgumentException.
     */
    public UUID createNode(UUID parentNodeUuid, String nodeName, boolean folder) throws BimWorksException {
        Request request = bimWorksClient.createRequest();
        request.setProject("BimRepository");
        request.setTaskName("CreateNode");
        request.put("parent_node_uuid", parentNodeUuid.toString());
        request.put("name", nodeName);
        request.put("folder", folder);

        JsonNode uuid = bimWorksClient.executeAsyncTask(request);
        return UUID.fromString(uuid.asText());
    }

    /**
     * Deletes by path rather than by UUID; the task output is ignored.
     */
    public void deleteNodeIfExists(String path) throws BimWorksException {
        Request request = bimWorksClient.createRequest();
        request.setProject("BimRepository");
        request.setTaskName("DeleteNodeIfExists");
        request.put("path", path);

        bimWorksClient.executeAsyncTask(request);
    }

    public void deleteNode(UUID nodeUUID) throws BimWorksException {
        Request request = bimWorksClient.createRequest();
        request.setProject("BimRepository");
        request.setTaskName("DeleteNode");
        request.put("node_uuid", nodeUUID.toString());

        bimWorksClient.executeAsyncTask(request);
    }

    /**
     * Sends both the node id and the version id; the task output is ignored.
     */
    public void deleteNodeVersion(UUID nodeUUID, UUID versionUUID) throws BimWorksException {
        Request request = bimWorksClient.createRequest();
        request.setProject("BimRepository");
        request.setTaskName("DeleteNodeVersion");
        request.put("node_uuid", nodeUUID.toString());
        request.put("version_uuid", versionUUID.toString());

        bimWorksClient.executeAsyncTask(request);
    }

    public void deleteNodeError(UUID nodeUUID, UUID errorUUID) throws BimWorksException {
        Request request = bimWorksClient.createRequest();
        request.setProject("BimRepository");
        request.setTaskName("DeleteNodeError");
        request.put("node_uuid", nodeUUID.toString());
        request.put("error_uuid", errorUUID.toString());

        bimWorksClient.executeAsyncTask(request);
    }

    public void undeleteNode(UUID nodeUUID)  throws BimWorksException {
        Request request = bimWorksClient.createRequest();
        request.setProject("BimRepository");
        request.setTaskName("UndeleteNode");
        request.put("node_uuid", nodeUUID.toString());

        bimWorksClient.executeAsyncTask(request);
    }

    /**
     * The root is the node at path "/", fetched through getNodeByPath.
     */
    public TreeNode getRootNode() throws BimWorksException {
        return getNodeByPath("/");
    }

    /**
     * Same inputs as createNode but a different task; the UUID in the output is parsed the same
     * way.
     */
    public UUID createNodeIfNotExists(UUID parentNodeUuid, String nodeName, boolean folder) throws BimWorksException {
        Request request = bimWorksClient.createRequest();
        request.setProject("BimRepository");
        request.setTaskName("CreateNodeIfNotExists");
        request.put("name", nodeName);
        request.put("parent_node_uuid", parentNodeUuid.toString());
        request.put("folder", folder);

        JsonNode nodeUuid = bimWorksClient.executeAsyncTask(request);
        return UUID.fromString(nodeUuid.asText());
    }

    public TreeNode getNodeByUuid(UUID nodeUuid) throws BimWorksException {
        Request request = bimWorksClient.createRequest();
        request.setProject("BimRepository");
        request.setTaskName("GetNodeByUuid");
        request.getObjectInput().put("node_uuid", nodeUuid.toString());

        JsonNode output = bimWorksClient.executeAsyncTask(request);
        // Jackson converts the output JSON into a TreeNode using Response's mapper.
        return Response.OBJECT_MAPPER.convertValue(output, TreeNode.class);
    }

    public TreeNodeVersion getNodeVersion(UUID versionUuid) throws BimWorksException {
        Request request = bimWorksClient.createRequest();
        request.setProject("BimRepository");
        request.setTaskName("GetNodeVersion");
        request.getObjectInput().put("version_uuid", versionUuid.toString());

        JsonNode output = bimWorksClient.executeAsyncTask(request);
        return Response.OBJECT_MAPPER.convertValue(output, TreeNodeVersion.class);
    }

    /**
     * Gets a TreeNode from a version UUID alone.
     */
    public TreeNode getNodeByVersionUuid(UUID versionUuid) throws BimWorksException {
        Request request = bimWorksClient.createRequest();
        request.setProject("BimRepository");
        request.setTaskName("GetNodeByVersionUuid");
        request.getObjectInput().put("version_uuid", versionUuid.toString());

        JsonNode output = bimWorksClient.executeAsyncTask(request);
        return Response.OBJECT_MAPPER.convertValue(output, TreeNode.class);
    }

    /**
     * Lists by parent UUID. The path overload at the end uses the same ListNodes task with a
     * "path" key instead.
     */
    public ObjectNode listNodes(UUID parentNodeUuid) throws BimWorksException {
        Request request = bimWorksClient.createRequest();
        request.setProject("BimRepository");
        request.setTaskName("ListNodes");
        request.getObjectInput().put("parent_node_uuid", parentNodeUuid.toString());
        request.setTimeOut(1L, TimeUnit.MINUTES);

        return (ObjectNode) bimWorksClient.executeAsyncTask(request);
    }

    public ArrayNode listNodeErrors(UUID nodeUuid) throws BimWorksException {
        Request request = bimWorksClient.createRequest();
        request.setProject("BimRepository");
        request.setTaskName("ListNodeErrors");
        request.getObjectInput().put("node_uuid", nodeUuid.toString());
        request.setTimeOut(1L, TimeUnit.MINUTES);

        // The cast throws ClassCastException if the output is not a JSON array.
        return (ArrayNode) bimWorksClient.executeAsyncTask(request);
    }

    public ArrayNode listNodeVersions(UUID nodeUuid) throws BimWorksException {
        Request request = bimWorksClient.createRequest();
        request.setProject("BimRepository");
        request.setTaskName("ListNodeVersions");
        request.getObjectInput().put("node_uuid", nodeUuid.toString());
        request.setTimeOut(1L, TimeUnit.MINUTES);


        return (ArrayNode) bimWorksClient.executeAsyncTask(request);
    }

    /**
     * The parent UUID is sent under "node_uuid", not under "parent_node_uuid" as in listNodes.
     */
    public ObjectNode listNodesRecursive(UUID parentNodeUuid) throws BimWorksException {
        Request request = bimWorksClient.createRequest();
        request.setProject("BimRepository");
        request.setTaskName("ListNodesRecursive");
        request.getObjectInput().put("node_uuid", parentNodeUuid.toString());
        request.setTimeOut(1L, TimeUnit.MINUTES);

        return (ObjectNode) bimWorksClient.executeAsyncTask(request);
    }

    public TreeNode getNodeByPath(String path) throws BimWorksException {
        Request request = bimWorksClient.createRequest();
        request.setProject("BimRepository");
        request.setTaskName("GetNodeByPath");
        request.getObjectInput().put("path", path);
        request.setTimeOut(1L, TimeUnit.MINUTES);

        JsonNode output = bimWorksClient.executeAsyncTask(request);
        // Uses BimWorksClient's mapper, which has the Jackson modules from the classpath
        // registered.
        return BimWorksClient.OBJECT_MAPPER.convertValue(output, TreeNode.class);
    }

    public boolean exists(String path) throws BimWorksException {
        Request request = bimWorksClient.createRequest();
        request.setProject("BimRepository");
        request.setTaskName("NodeExists");
        request.put("path", path);

        request.setTimeOut(1L, TimeUnit.MINUTES);

        JsonNode output = bimWorksClient.executeAsyncTask(request);

        // Jackson's asBoolean gives false for output it cannot read as true, such as a JSON null.
        return output.asBoolean();
    }

    /**
     * Reads only the "uuid" member of the root node's JSON instead of converting the whole
     * TreeNode.
     */
    public UUID getRootNodeUuid() throws BimWorksException {
        Request request = bimWorksClient.createRequest();
        request.setProject("BimRepository");
        request.setTaskName("GetNodeByPath");
        request.put("path", "/");

        JsonNode output = bimWorksClient.executeAsyncTask(request);

        return UUID.fromString(output.get("uuid").asText());
    }

    /**
     * Targets the root node's children. It first issues a separate GetNodeByPath request to learn
     * the root UUID, so this takes two round trips.
     */
    public int clearNodeChildren() throws BimWorksException {
        Request request = bimWorksClient.createRequest();
        request.setProject("BimRepository");
        request.setTaskName("ClearNodeChildren");
        request.put("node_uuid", getRootNodeUuid().toString());
        request.setTimeOut(10L, TimeUnit.MINUTES);

        JsonNode output = bimWorksClient.executeAsyncTask(request);

        return output.get("uuid").asInt();
    }

    /**
     * Path-based variant of listNodes.
     */
    public ObjectNode listNodes(String path) throws BimWorksException {
        Request request = bimWorksClient.createRequest();
        request.setProject("BimRepository");
        request.setTaskName("ListNodes");
        request.getObjectInput().put("path", path);
        request.setTimeOut(1L, TimeUnit.MINUTES);

        return (ObjectNode) bimWorksClient.executeAsyncTask(request);
    }
}

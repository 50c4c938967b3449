// A stand-in for the BIM repository server, for development and tests; not the real server.
package nl.miderel.bimworks.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import nl.garririo.backplane.appbase.library.DefaultErrorCode;
import nl.garririo.backplanepublic.common.ExecuteException;
import nl.garririo.backplanepublic.common.Response;
import nl.miderel.bimworks.NodeVersionDeletedStatus;
import nl.miderel.bimworks.actions.BimWorksErrorCode;
import nl.miderel.bimworks.client.ApiTokenCredential;

/**
 * The stand-in's folder tree in memory: nodes, their versions and errors, kept as the JSON objects
 * the client reads, and the tasks of the BimRepository project that work on them. A deleted entry
 * stays, marked DELETED.
 */
public class TreeStore {
    private static final String ACTIVE = NodeVersionDeletedStatus.ACTIVE.name();
    private static final String DELETED = NodeVersionDeletedStatus.DELETED.name();

    private final Map<UUID, ObjectNode> nodes = new LinkedHashMap<>();
    private final Map<UUID, ObjectNode> versions = new LinkedHashMap<>();
    private final Map<UUID, ObjectNode> errors = new LinkedHashMap<>();
    /** The root folder, at path "/". */
    public final UUID root = uuid(entry(nodes, "parent_node_uuid", null, null).put("name", "/").put("folder", true));

    private static ObjectNode entry(Map<UUID, ObjectNode> map, String ownerField, UUID owner, String by) {
        UUID uuid = UUID.randomUUID();
        ObjectNode entry = Response.createObject();
        entry.put("uuid", uuid.toString());
        entry.put(ownerField, owner == null ? null : owner.toString());
        entry.put("created_on", LocalDateTime.now().toString());
        entry.put("created_by", by);
        entry.put("deleted_status", ACTIVE);
        map.put(uuid, entry);
        return entry;
    }

    private static UUID uuid(ObjectNode entry) {
        return UUID.fromString(entry.get("uuid").asText());
    }

    private static boolean active(ObjectNode entry) {
        return ACTIVE.equals(entry.get("deleted_status").asText());
    }

    /** A node, also a deleted one. */
    public synchronized ObjectNode node(UUID uuid) throws ExecuteException {
        ObjectNode node = nodes.get(uuid);
        if (node == null) {
            throw new ExecuteException(BimWorksErrorCode.NODE_NOT_FOUND, "No node " + uuid);
        }
        return node;
    }

    public synchronized ObjectNode activeNode(UUID uuid) throws ExecuteException {
        ObjectNode node = node(uuid);
        if (!active(node)) {
            throw new ExecuteException(BimWorksErrorCode.NODE_NOT_FOUND, "Node " + uuid + " is deleted");
        }
        return node;
    }

    /** The active nodes (all of them with parent null, else the children of that node). */
    public synchronized List<ObjectNode> activeNodes(UUID parent) {
        return nodes.values().stream().filter(n -> active(n)
                && (parent == null || parent.toString().equals(n.get("parent_node_uuid").asText()))).toList();
    }

    /** The active child with this name, or null. */
    public synchronized ObjectNode child(UUID parent, String name) {
        return activeNodes(parent).stream().filter(n -> n.get("name").asText().equals(name)).findFirst().orElse(null);
    }

    /** The active node at a path of names joined by "/", or null. */
    public synchronized ObjectNode byPath(String path) {
        ObjectNode node = nodes.get(root);
        for (String name : path.split("/")) {
            if (!name.isEmpty() && node != null) {
                node = child(uuid(node), name);
            }
        }
        return node != null && active(node) ? node : null;
    }

    /** Makes a node under an active folder; with ifNotExists an existing child of that name is returned instead. */
    public synchronized ObjectNode create(UUID parent, String name, boolean folder, String by, boolean ifNotExists)
            throws ExecuteException {
        ObjectNode parentNode = nodes.get(parent);
        if (parentNode == null || !active(parentNode)) {
            throw new ExecuteException(BimWorksErrorCode.PARENT_NODE_NOT_FOUND, "No folder " + parent);
        }
        if (!parentNode.get("folder").asBoolean()) {
            throw new ExecuteException(BimWorksErrorCode.NOT_A_FOLDER_NODE, parent + " is no folder");
        }
        if (name.isEmpty() || name.contains("/")) {
            throw new ExecuteException(DefaultErrorCode.INVALID_FILENAME, "Invalid name " + name);
        }
        ObjectNode existing = child(parent, name);
        if (existing != null && ifNotExists) {
            return existing;
        }
        if (existing != null) {
            throw new ExecuteException(DefaultErrorCode.FILE_ALREADY_EXISTS, name + " already exists");
        }
        return entry(nodes, "parent_node_uuid", parent, by).put("name", name).put("folder", folder);
    }

    public synchronized ObjectNode addVersion(UUID node, String filename, long filesize, String by) {
        return entry(versions, "node_uuid", node, by).put("filename", filename).put("filesize", filesize);
    }

    public synchronized ObjectNode addError(UUID node, String filename, String message, String by) {
        return entry(errors, "node_uuid", node, by).put("filename", filename).put("error_message", message);
    }

    public synchronized ObjectNode version(UUID uuid) throws ExecuteException {
        ObjectNode version = versions.get(uuid);
        if (version == null) {
            throw new ExecuteException(BimWorksErrorCode.NODE_VERSION_NOT_FOUND, "No version " + uuid);
        }
        return version;
    }

    /** Marks a node and everything below it with the status. */
    private void mark(ObjectNode node, String status) {
        node.put("deleted_status", status);
        for (ObjectNode child : nodes.values()) {
            if (uuid(node).toString().equals(child.get("parent_node_uuid").asText())) {
                mark(child, status);
            }
        }
    }

    /** Brings back a deleted node and what was deleted below it, except where an active sibling took a name. */
    private synchronized void undelete(UUID uuid) throws ExecuteException {
        ObjectNode node = node(uuid);
        if (active(node)) {
            return;
        }
        if (!node.get("parent_node_uuid").isNull()
                && child(UUID.fromString(node.get("parent_node_uuid").asText()), node.get("name").asText()) != null) {
            throw new ExecuteException(BimWorksErrorCode.CANNOT_UNDELETE_NAME_CONFLICT,
                    node.get("name").asText() + " exists again");
        }
        node.put("deleted_status", ACTIVE);
        for (ObjectNode child : List.copyOf(nodes.values())) {
            if (uuid.toString().equals(child.get("parent_node_uuid").asText()) && !active(child)
                    && child(uuid, child.get("name").asText()) == null) {
                undelete(uuid(child));
            }
        }
    }

    /** The node (a copy) with its active children nested under "children". */
    private ObjectNode withChildren(ObjectNode node) {
        ObjectNode copy = node.deepCopy();
        ArrayNode children = copy.putArray("children");
        activeNodes(uuid(node)).forEach(child -> children.add(withChildren(child)));
        return copy;
    }

    /** The active entries of a node in a map of versions or errors. */
    private ArrayNode activeOf(Map<UUID, ObjectNode> map, UUID node) throws ExecuteException {
        node(node);
        ArrayNode list = Response.createArray();
        map.values().stream().filter(e -> active(e) && e.get("node_uuid").asText().equals(node.toString()))
                .forEach(list::add);
        return list;
    }

    /** Adds the tree's tasks to the server; each runs while holding this store. */
    void register(StubServer server) {
        ApiTokenCredential read = ApiTokenCredential.READ;
        ApiTokenCredential write = ApiTokenCredential.WRITE;
        task(server, "CreateNode", write, call -> TextNode.valueOf(create(call.uuid("parent_node_uuid"),
                call.text("name"), call.input.path("folder").asBoolean(), call.username(), false).get("uuid").asText()));
        task(server, "CreateNodeIfNotExists", write, call -> TextNode.valueOf(create(call.uuid("parent_node_uuid"),
                call.text("name"), call.input.path("folder").asBoolean(), call.username(), true).get("uuid").asText()));
        task(server, "DeleteNode", write, call -> {
            mark(node(call.uuid("node_uuid")), DELETED);
            return null;
        });
        task(server, "DeleteNodeIfExists", write, call -> {
            ObjectNode node = byPath(call.text("path"));
            if (node != null) {
                mark(node, DELETED);
            }
            return null;
        });
        task(server, "UndeleteNode", write, call -> {
            undelete(call.uuid("node_uuid"));
            return null;
        });
        task(server, "ClearNodeChildren", write, call -> {
            List<ObjectNode> children = activeNodes(uuid(activeNode(call.uuid("node_uuid"))));
            children.forEach(child -> mark(child, DELETED));
            return Response.createObject().put("uuid", children.size());
        });
        task(server, "DeleteNodeVersion", write, call -> {
            ObjectNode version = version(call.uuid("version_uuid"));
            if (!version.get("node_uuid").asText().equals(call.text("node_uuid"))) {
                throw new ExecuteException(BimWorksErrorCode.NODE_VERSION_NOT_FOUND, "No such version of this node");
            }
            version.put("deleted_status", DELETED);
            return null;
        });
        task(server, "DeleteNodeError", write, call -> {
            ObjectNode error = errors.get(call.uuid("error_uuid"));
            if (error == null || !error.get("node_uuid").asText().equals(call.text("node_uuid"))) {
                throw new ExecuteException(DefaultErrorCode.OBJECT_NOT_FOUND, "No such error of this node");
            }
            error.put("deleted_status", DELETED);
            return null;
        });
        task(server, "GetNodeByUuid", read, call -> node(call.uuid("node_uuid")));
        task(server, "GetNodeByPath", read, call -> found(byPath(call.text("path")), call.text("path")));
        task(server, "GetNodeVersion", read, call -> version(call.uuid("version_uuid")));
        task(server, "GetNodeByVersionUuid", read,
                call -> node(UUID.fromString(version(call.uuid("version_uuid")).get("node_uuid").asText())));
        task(server, "NodeExists", read, call -> BooleanNode.valueOf(byPath(call.text("path")) != null));
        task(server, "ListNodes", read, call -> {
            ObjectNode parent = call.input.has("parent_node_uuid") ? activeNode(call.uuid("parent_node_uuid"))
                    : found(byPath(call.text("path")), call.text("path"));
            ObjectNode output = Response.createObject();
            output.set("node", parent);
            output.putArray("children").addAll(activeNodes(uuid(parent)));
            return output;
        });
        task(server, "ListNodesRecursive", read, call -> withChildren(activeNode(call.uuid("node_uuid"))));
        task(server, "ListNodeVersions", read, call -> activeOf(versions, call.uuid("node_uuid")));
        task(server, "ListNodeErrors", read, call -> activeOf(errors, call.uuid("node_uuid")));
    }

    private static ObjectNode found(ObjectNode node, String path) throws ExecuteException {
        if (node == null) {
            throw new ExecuteException(BimWorksErrorCode.NODE_NOT_FOUND, "Nothing at " + path);
        }
        return node;
    }

    private void task(StubServer server, String name, ApiTokenCredential right, Call.Handler handler) {
        server.task(name, right, call -> {
            synchronized (this) {
                JsonNode output = handler.run(call);
                return output == null ? null : output.deepCopy();
            }
        });
    }
}

/*
 * Exercises FileSystemApi against the in-process StubServer that StubServerTest starts, through
 * one client that logs in once per class and shares the root uuid with every test. The tests
 * create, look up, list, delete, undelete and clear nodes under that root. All tests share one
 * server, so nodes made by one test stay visible to the others, and no test order is set here.
 */
package nl.miderel.bimworks.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.UUID;

import nl.garririo.backplane.appbase.library.DefaultErrorCode;
import nl.miderel.bimworks.NodeVersionDeletedStatus;
import nl.miderel.bimworks.actions.BimWorksErrorCode;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FileSystemApiTest extends StubServerTest {
    private static BimWorksClient client;
    private static FileSystemApi fs;
    private static UUID root;

    @BeforeAll
    static void logIn() throws Exception {
        client = factory.createClientWithUsernamePassword(user, password);
        fs = client.fs;
        root = fs.getRootNodeUuid();
    }

    @AfterAll
    static void logOut() throws Exception {
        client.close();
    }

    @Test
    void createsAndFindsNodes() throws Exception {
        assertEquals(root, fs.getRootNode().getUuid());
        UUID projects = fs.createNode(root, "projects", true);
        UUID house = fs.createNode(projects, "house", true);
        // The second identical call returns the existing node's uuid instead of making a second
        // node.
        UUID model = fs.createNodeIfNotExists(house, "house.ifc", false);
        assertEquals(model, fs.createNodeIfNotExists(house, "house.ifc", false));

        TreeNode node = fs.getNodeByPath("/projects/house/house.ifc");
        assertEquals(model, node.getUuid());
        assertEquals(house, node.getParentNodeUuid());
        // createdBy holds the logged-in username.
        assertEquals(user, node.getCreatedBy());
        assertFalse(node.isFolder());
        assertEquals("house", fs.getNodeByUuid(house).getName());
        assertTrue(fs.exists("/projects/house"));
        assertFalse(fs.exists("/projects/barn"));

        ObjectNode listing = fs.listNodes(house);
        assertEquals(house.toString(), listing.at("/node/uuid").asText());
        assertEquals(1, listing.get("children").size());
        // Listing by path and listing by uuid give equal JSON.
        assertEquals(listing, fs.listNodes("/projects/house"));
        // The recursive listing nests children: projects' first child is house, and its first
        // child is the model.
        assertEquals("house.ifc", fs.listNodesRecursive(projects).at("/children/0/children/0/name").asText());
    }

    @Test
    void deletesAndUndeletesNodes() throws Exception {
        UUID trash = fs.createNode(root, "trash", true);
        UUID old = fs.createNode(trash, "old.ifc", false);
        // Deleting the folder hides its child by path, but the child can still be read by uuid
        // with status DELETED.
        fs.deleteNode(trash);
        assertFalse(fs.exists("/trash/old.ifc"));
        assertEquals(NodeVersionDeletedStatus.DELETED, fs.getNodeByUuid(old).getDeletedStatus());

        // Undeleting the folder brings its child back under its old path.
        fs.undeleteNode(trash);
        assertTrue(fs.exists("/trash/old.ifc"));
        fs.deleteNodeIfExists("/trash/old.ifc");
        assertFalse(fs.exists("/trash/old.ifc"));
        // A second call on a path that is already gone must not throw.
        fs.deleteNodeIfExists("/trash/old.ifc");
    }

    @Test
    void clearsTheRootsChildren() throws Exception {
        fs.createNode(root, "a", true);
        fs.createNode(root, "b.ifc", false);
        // The count is read first because nodes from other tests may also sit under the root.
        int children = fs.listNodes("/").get("children").size();
        // clearNodeChildren returns how many children it removed, so a second call on an empty
        // root gives 0.
        assertEquals(children, fs.clearNodeChildren());
        assertEquals(0, fs.listNodes(root).get("children").size());
        assertEquals(0, fs.clearNodeChildren());
    }

    @Test
    void refusesDuplicateNamesAndMissingParents() throws Exception {
        // IfNotExists keeps this step from failing when "twice" is left over from an earlier run
        // of this test on the same server.
        fs.createNodeIfNotExists(root, "twice", true);
        // The name clash is refused even though the second node is a file and the first a folder.
        assertFails(DefaultErrorCode.FILE_ALREADY_EXISTS, () -> fs.createNode(root, "twice", false));
        assertFails(BimWorksErrorCode.PARENT_NODE_NOT_FOUND, () -> fs.createNode(UUID.randomUUID(), "orphan", true));
    }
}

/*
 * Drives BimWorksClient, logged in through the inherited factory, through model uploads with
 * upload tokens, error records for files that are no model, download and query tokens, an
 * interrupted call, API tokens limited to listed addresses, and data a task pushes to listeners.
 * Every test opens its clients in try-with-resources so they are closed even when an assertion
 * fails. Model files go to one folder shared by the whole class, with a different file name in
 * each test. Expected failures are checked through assertFails with the error code the server
 * returns.
 */
package nl.miderel.bimworks.client;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import nl.garririo.backplane.appbase.library.DefaultErrorCode;
import nl.garririo.backplanepublic.common.ClientTask;
import nl.garririo.backplanepublic.common.DataPushListener;
import nl.garririo.backplanepublic.common.JsonUpdate;
import nl.garririo.backplanepublic.common.Request;
import nl.garririo.backplanepublic.common.UpdateInterface;
import nl.miderel.bimworks.actions.BimWorksErrorCode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BimWorksClientTokensTest extends StubServerTest {
    /**
     * Validity given to every token that should still be usable.
     */
    private static final Duration MINUTE = Duration.ofMinutes(1);

    /**
     * Static, so JUnit creates one folder for the whole class rather than one per test.
     */
    @TempDir
    static Path dir;

    /**
     * Each call opens a new client with the inherited user and password.
     */
    private static BimWorksClient login() throws Exception {
        return factory.createClientWithUsernamePassword(user, password);
    }

    /** A file in the test's folder: a small IFC model of that schema, or plain text without one. */
    private static Path file(String name, String schema) throws Exception {
        // With a schema, a minimal STEP file whose header names that schema and whose data holds
        // one wall; without one, plain text.
        return Files.writeString(dir.resolve(name), schema == null ? "no model" : "ISO-10303-21;\nHEADER;\nFILE_SCHEMA(('"
                + schema + "'));\nENDSEC;\nDATA;\n#1=IFCWALL('0YvctVUKr0kugbFTf53O9L',$,'Wall',$,$,$,$,$,$);\nENDSEC;\nEND-ISO-10303-21;\n");
    }

    private static UUID upload(BimWorksClient client, UUID folder, Path file) throws Exception {
        // Generates a token for the folder and file, uploads with it, and returns the new node's
        // uuid from output field node_uuid.
        ObjectNode output = client.uploadModelWithToken(file, client.generateUploadToken(folder, MINUTE, file)).getOutput();
        return UUID.fromString(output.get("node_uuid").asText());
    }

    private static UUID uuid(JsonNode entry) {
        return UUID.fromString(entry.get("uuid").asText());
    }

    @Test
    void uploadsAModelWithATokenAndReportsItsProgress() throws Exception {
        try (BimWorksClient client = login()) {
            UUID folder = client.fs.createNode(client.fs.getRootNodeUuid(), "uploads", true);
            Path model = file("house.ifc", "IFC2X3");
            // The token carries an "input" and a "task" part, set on the request by hand so that
            // progress can be watched.
            ObjectNode token = client.generateUploadToken(folder, MINUTE, model);
            Request request = client.createRequest();
            request.setInput(token.get("input"));
            request.setTask((ObjectNode) token.get("task"));
            // The file is registered as a stream on the node client, and its key is attached so
            // the task can read the model.
            request.attachStream(client.getNodeClient().registerStream(com.google.common.io.Files.asByteSource(model.toFile())));
            List<UpdateInterface> progress = new CopyOnWriteArrayList<>();
            ClientTask task = client.createAsyncTask(request).addProgressListener(progress::add);
            // The schema IFC2X3 in the output comes from the file's header.
            assertEquals("IFC2X3", task.exec().await(10, SECONDS).getObjectOutput().get("schema").asText());
            // The last progress update reports 100 pct.
            assertEquals(100, ((JsonUpdate) progress.get(progress.size() - 1)).getData().get("pct").asInt());

            // The folder's first child is the uploaded model, with one version whose size matches
            // the file.
            UUID node = uuid(client.fs.listNodes(folder).get("children").get(0));
            ArrayNode versions = client.fs.listNodeVersions(node);
            assertEquals(1, versions.size());
            TreeNodeVersion version = client.fs.getNodeVersion(uuid(versions.get(0)));
            assertEquals(Files.size(model), version.getFilesize());
            assertEquals("house.ifc", client.fs.getNodeByVersionUuid(version.getUuid()).getName());
            assertTrue(client.listModelsForGis().findValuesAsText("uuid").contains(node.toString()));

            // Uploading the same file to the same folder again is refused.
            assertThrows(NodeAlreadyExistsException.class, () -> upload(client, folder, model));
            Path late = file("late.ifc", "IFC4");
            // A token valid for Duration.ZERO has already expired when used.
            assertFails(BimWorksErrorCode.TOKEN_EXPIRED,
                    () -> client.uploadModelWithToken(late, client.generateUploadToken(folder, Duration.ZERO, late)));
            ObjectNode forged = client.generateUploadToken(folder, MINUTE, late);
            ((ObjectNode) forged.get("input")).put("token", "x" + forged.get("input").get("token").asText());
            assertFails(BimWorksErrorCode.INVALID_AUTHORIZATION, () -> client.uploadModelWithToken(late, forged));

            client.fs.deleteNodeVersion(node, version.getUuid());
            // Deleting the only version leaves the node with none.
            assertEquals(0, client.fs.listNodeVersions(node).size());
        }
    }

    @Test
    void recordsAnErrorForAFileThatIsNoModel() throws Exception {
        try (BimWorksClient client = login()) {
            UUID folder = client.fs.createNode(client.fs.getRootNodeUuid(), "notes", true);
            // Plain text has no schema and fails, yet a node is still made at /notes/notes.ifc and
            // holds an error record naming the file.
            assertFails(BimWorksErrorCode.UNKNOWN_IFC_SCHEMA, () -> upload(client, folder, file("notes.ifc", null)));
            UUID node = client.fs.getNodeByPath("/notes/notes.ifc").getUuid();
            ArrayNode errors = client.fs.listNodeErrors(node);
            assertEquals("notes.ifc", errors.get(0).get("filename").asText());
            client.fs.deleteNodeError(node, uuid(errors.get(0)));
            assertEquals(0, client.fs.listNodeErrors(node).size());
        }
    }

    @Test
    void makesDownloadAndQueryTokensForModels() throws Exception {
        try (BimWorksClient client = login()) {
            UUID model = upload(client, client.fs.createNode(client.fs.getRootNodeUuid(), "tokens", true), file("tokens.ifc", "IFC4"));
            assertFalse(client.generateDownloadToken(model, MINUTE).get("token").asText().isEmpty());
            // A random uuid names no node, so no download token is made.
            assertFails(BimWorksErrorCode.NODE_NOT_FOUND, () -> client.generateDownloadToken(UUID.randomUUID(), MINUTE));

            BimQuery query = new BimQuery().addType("IfcWall");
            String[] paths = {"name"};
            assertFalse(client.generateQueryToken(Set.of(model), query, paths, MINUTE).get("token").asText().isEmpty());
            // A query token needs at least one model, and every model must exist.
            assertFails(BimWorksErrorCode.ZERO_MODELS_NOT_ALLOWED, () -> client.generateQueryToken(Set.of(), query, paths, MINUTE));
            assertFails(BimWorksErrorCode.MODEL_NOT_FOUND,
                    () -> client.generateQueryToken(Set.of(UUID.randomUUID()), query, paths, MINUTE));
            // Asking for a screenshot of the model fails with NO_3D_RENDERER.
            assertFails(BimWorksErrorCode.NO_3D_RENDERER, () -> client.getLastScreenshotNew(model));
        }
    }

    @Test
    void anInterruptedListingThrowsAndKeepsTheInterrupt() throws Exception {
        try (BimWorksClient client = login()) {
            // With the interrupt flag set the call throws BimWorksException and the flag stays
            // set; Thread.interrupted clears it for later tests.
            Thread.currentThread().interrupt();
            assertThrows(BimWorksException.class, client::listModelsForGis);
            assertTrue(Thread.interrupted());
        }
    }

    @Test
    void apiTokensGrantTheirRightsToWhiteListedAddresses() throws Exception {
        try (BimWorksClient client = login()) {
            // The logged-in user's uuid, read from the auth's input.
            UUID me = UUID.fromString(client.getNodeClient().getAuth().get("input").get("user_uuid").asText());
            Set<ApiTokenCredential> read = Set.of(ApiTokenCredential.READ);
            String token = client.createApiToken(me, "reader", null, Set.of("127.0.0.1"), read);
            try (BimWorksClient reader = factory.createClientWithApiToken(token)) {
                UUID root = reader.fs.getRootNodeUuid();
                assertFails(DefaultErrorCode.NO_WRITE_RIGHTS, () -> reader.fs.createNode(root, "denied", true));
            }
            String elsewhere = client.createApiToken(me, "elsewhere", null, Set.of("192.0.2.1"), read);
            // A token limited to another address is refused at login.
            assertFails(BimWorksErrorCode.INVALID_API_TOKEN, () -> factory.createClientWithApiToken(elsewhere));
            // An unknown user uuid gets no token.
            assertFails(DefaultErrorCode.USER_NOT_FOUND, () -> client.createApiToken(UUID.randomUUID(), "nobody", null, null, read));
        }
    }

    @Test
    void dataListenersHearWhatATaskSends() throws Exception {
        // The second client attaches to the same task by request id to show pushes reach other
        // clients too.
        try (BimWorksClient client = login(); BimWorksClient other = login()) {
            BlockingQueue<JsonNode> before = new LinkedBlockingQueue<>();
            BlockingQueue<JsonNode> after = new LinkedBlockingQueue<>();
            BlockingQueue<JsonNode> attached = new LinkedBlockingQueue<>();
            Request request = client.createRequest();
            request.setTaskName("ListModelsForGis");
            // This listener is registered before the task runs and hears only "news".
            ClientTask task = client.createAsyncTask(request).addDataListener(Set.of("news"), listener(before));
            task.exec().await(10, SECONDS);
            // Data is sent after the task has finished and still reaches the listener.
            task.send("news", TextNode.valueOf("first"));
            assertEquals("first", before.poll(10, SECONDS).asText());

            task.addDataListener(Set.of("late"), listener(after));
            // Listeners added after the run, on this client and through the other client's handle,
            // both hear "late".
            other.getNodeClient().get(request.getId()).addDataListener(Set.of("late"), listener(attached));
            task.send("late", TextNode.valueOf("second"));
            assertEquals("second", after.poll(10, SECONDS).asText());
            assertEquals("second", attached.poll(10, SECONDS).asText());
        }
    }

    private static DataPushListener listener(BlockingQueue<JsonNode> queue) {
        // Queues the data of each pushed update; a push that never comes makes poll return null
        // after 10 s and the test fail.
        return update -> queue.add(((JsonUpdate) update).getData());
    }
}

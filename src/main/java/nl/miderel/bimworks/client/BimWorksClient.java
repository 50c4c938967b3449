/*
 * Client facade over one shared NodeClient connection to the backend. Each call builds a Request
 * with a task name, often with project BimRepository. It fills a JSON input, runs the request and
 * returns the output, turning most failures into BimWorksException. The per-area API objects (file
 * system, GIS, auth, IFC, upload, tokens, BIM) are built in the main constructor with a reference
 * back to this client; FileSystemApi, for one, sends its requests through createRequest and
 * executeAsyncTask. Short calls use executeSync with a 10-second limit, and longer ones start an
 * async ClientTask with exec and then await it. Closing the client closes the shared NodeClient.
 */
package nl.miderel.bimworks.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import nl.garririo.backplane.appbase.library.DefaultErrorCode;
import nl.garririo.backplanepublic.client.NodeClient;
import nl.garririo.backplanepublic.common.ClientTask;
import nl.garririo.backplanepublic.common.ExecuteException;
import nl.garririo.backplanepublic.common.LightContainerInterface;
import nl.garririo.backplanepublic.common.NodeTransport;
import nl.garririo.backplanepublic.common.Request;
import nl.garririo.backplanepublic.common.Response;
import nl.garririo.backplanepublic.common.StreamAlreadyRegisteredException;
import nl.garririo.backplanepublic.common.StreamManager;
import nl.miderel.bimworks.actions.BimWorksErrorCode;

public class BimWorksClient implements AutoCloseable {
    /**
     * Shared Jackson mapper; FileSystemApi uses it to convert task output into TreeNode objects.
     */
    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * The one connection that every call and facade of this client goes through; a constructor
     * creates it and close() closes it.
     */
    final private NodeClient nodeClient;

    public final FileSystemApi fs;
    public final GisApi gis;
    public final AuthApi auth;
    public final IfcApi ifc;
    public final UploadApi upload;
    public final TokensApi tokens;
    public final Bim bim;


    static {
        // Runs once when the class loads, so every Jackson module found on the classpath is
        // registered with the shared mapper before any client uses it.
        OBJECT_MAPPER.findAndRegisterModules();
    }


    /**
     * Main constructor; the others wrap an address or transport in a new NodeClient and delegate
     * here. Every facade receives this client, so all of them share nodeClient and the auth set on
     * it.
     */
    BimWorksClient(NodeClient nodeClient) {
        this.nodeClient = nodeClient;

        fs = new FileSystemApi(this);
        gis = new GisApi(this);
        auth = new AuthApi(this);
        ifc = new IfcApi(this);
        upload = new UploadApi(this);
        tokens = new TokensApi(this);
        bim = new Bim(this);
    }

    BimWorksClient(String address) throws Exception {
        this(new NodeClient(address));
    }

    BimWorksClient(NodeTransport transport) throws Exception {
        this(new NodeClient(transport));
    }

    BimWorksClient(NodeTransport transport, StreamManager streamManager) throws Exception {
        this(new NodeClient(transport, null, streamManager));
    }

    BimWorksClient(NodeTransport transport, LightContainerInterface lci) throws Exception {
        this(new NodeClient(transport, lci));
    }

    @Override
    public void close() throws InterruptedException {
        // Closes the shared NodeClient that every facade call goes through.
        nodeClient.close();
    }

    public NodeClient getNodeClient() {
        return nodeClient;
    }
    public ObjectNode generateUploadToken(UUID nodeUuid, Duration time, Path ifcFile) throws BimWorksException {
        Request request = nodeClient.createRequest();
        request.setProject("BimRepository");
        request.setTaskName("GenerateUploadModelToTreeToken");

        ObjectNode in = request.createObject();
        in.put("node_uuid", nodeUuid.toString());
        // getSeconds drops the sub-second part: Duration.ofMillis(90500) sends 90.
        in.put("expires_seconds",time.getSeconds());

        // Only the file name is sent, not its directory: /tmp/a/house.ifc sends house.ifc.
        in.put("filename",ifcFile.getFileName().toString() );
        try {
            in.put("filesize", Files.size(ifcFile));
        } catch (IOException e) {
            e.printStackTrace();
        }

        in.put("contentType","application/ifc");
        request.setInput(in);

        try {
            // Blocks for at most 10 seconds. An IOException is wrapped as an ExecuteException with
            // IO_EXCEPTION, so callers only have to handle BimWorksException.
            Response response = nodeClient.executeSync(request, 10L, TimeUnit.SECONDS);
            return (ObjectNode) response.getOutput();
        } catch (IOException e) {
            throw new BimWorksException(new ExecuteException(BimWorksErrorCode.IO_EXCEPTION, e));
        } catch (ExecuteException e) {
            throw new BimWorksException(e);
        }
    }

    /**
     * Expects a token with "input" and "task" members, which become this request's input and task.
     * The file's bytes travel as a stream attached to the request rather than inside the JSON
     * input.
     */
    public UploadModelResponse uploadModelWithToken(Path modelFile, ObjectNode uploadToken) throws IOException, StreamAlreadyRegisteredException,NodeAlreadyExistsException, InterruptedException, BimWorksException {
        Request request = nodeClient.createRequest();
        request.setInput(uploadToken.get("input"));
        request.setTask((ObjectNode) uploadToken.get("task"));
        // The request timeout and the await below are both four hours, so a large upload is not
        // cut off by a shorter wait on the client side.
        request.setTimeOut(4, TimeUnit.HOURS);

        // Guava's asByteSource opens the file only when it is read. The String that registerStream
        // returns is what ties the stream to this request.
        request.attachStream(nodeClient.registerStream(
                com.google.common.io.Files.asByteSource(modelFile.toFile())));

        ClientTask task = nodeClient.createAsyncTask(request);

        try {
            // exec has to run before await. await blocks for the result and throws
            // ExecuteException when the task fails.
            task.exec();
            Response taskResp = task.await(4, TimeUnit.HOURS);
            ObjectNode out = (ObjectNode) taskResp.getOutput();
            return new UploadModelResponse(out);
        } catch (ExecuteException e) {
            // DefaultErrorCode.FILE_ALREADY_EXISTS becomes NodeAlreadyExistsException, carrying the
            // user-safe message. Every other error becomes BimWorksException. The enum is matched
            // by comparing its name string with the class's simple name.
            if(e.getErrorCode().name().equals(DefaultErrorCode.class.getSimpleName()) && e.getErrorCode().getCode() == DefaultErrorCode.FILE_ALREADY_EXISTS.getCode())
                throw new NodeAlreadyExistsException(e.getUserSafeMessage());
            else throw new BimWorksException(e);
        }
    }

    /**
     * Same flow as generateUploadToken without the file details: only the node and the lifetime
     * are sent.
     */
    public ObjectNode generateDownloadToken(UUID nodeUuid, Duration time) throws BimWorksException {
        Request request = nodeClient.createRequest();
        request.setProject("BimRepository");
        request.setTaskName("GenerateDownloadToken");

        ObjectNode in = request.createObject();
        in.put("node_uuid", nodeUuid.toString());
        in.put("expires_seconds",time.getSeconds());

        request.setInput(in);

        try {
            Response response = nodeClient.executeSync(request, 10L, TimeUnit.SECONDS);
            return (ObjectNode) response.getOutput();
        } catch (IOException e) {
            throw new BimWorksException(new ExecuteException(BimWorksErrorCode.IO_EXCEPTION, e));
        } catch (ExecuteException e) {
            throw new BimWorksException(e);
        }
    }

    /**
     * Every model UUID goes into "models" as a string, followed by the query's JSON and the field
     * paths. An empty set or array gives an empty JSON array, while a null one throws
     * NullPointerException in its loop.
     */
    public ObjectNode generateQueryToken(Set<UUID> models, BimQuery query,String[] paths, Duration time) throws BimWorksException {
        Request request = nodeClient.createRequest();
        request.setProject("BimRepository");
        request.setTaskName("GenerateQueryToken");

        ObjectNode in = request.createObject();
        in.put("type", "JSON");
        in.put("output","RESPONSE");

        ArrayNode modelNodeIds = Response.createArray();
        for(UUID modelId : models) {
            modelNodeIds.add(modelId.toString());
        }
        in.set("models",modelNodeIds);
        in.set("query",query.toJson());

        ArrayNode pathsArray = Response.createArray();
        for(String path : paths){
            pathsArray.add(path);
        }
        in.set("paths",pathsArray);
        in.put("expires_seconds",time.getSeconds());
        request.setInput(in);

        try {
            Response response = nodeClient.executeSync(request, 10L, TimeUnit.SECONDS);
            return (ObjectNode) response.getOutput();
        } catch (IOException e) {
            throw new BimWorksException(new ExecuteException(BimWorksErrorCode.IO_EXCEPTION, e));
        } catch (ExecuteException e) {
            throw new BimWorksException(e);
        }
    }


    public void downloadModelWithToken(ObjectNode downloadToken){
        //TODO: not done
    }

    /**
     * Unlike the other token calls, IOException and ExecuteException reach the caller unwrapped.
     * If the output has no "version" member, get returns null and asText throws
     * NullPointerException.
     */
    public String getApplicationVersion() throws IOException, ExecuteException {
        Request request = nodeClient.createRequest();
        request.setProject("BimRepository");
        request.setTaskName("GetApplicationVersion");

        Response response = nodeClient.executeSync(request, 10L, TimeUnit.SECONDS);
        JsonNode output = response.getOutput();
        return output.get("version").asText();
    }

    /**
     * Returns the new token's text. A null set leaves out both its flag and its list. An empty set
     * still sends the flag, e.g. an empty corsDomains sends only_cors_enabled_addresses true with
     * cors_enabled_domains [].
     */
    public String createApiToken(UUID userUuid,String name,Set<String> corsDomains,Set<String>whiteListedIPs,Set<ApiTokenCredential> credentials) throws ExecuteException, InterruptedException {
        Request request = nodeClient.createRequest();
        request.setTaskName("CreateApiToken");
        request.getObjectInput().put("node_uuid",userUuid.toString());
        request.getObjectInput().put("name",name);

        if (corsDomains != null) {
            request.put("only_cors_enabled_addresses",true);
            ArrayNode domains = Response.createArray();

            for(String domain : corsDomains){
                domains.add(domain);
            }

            request.set("cors_enabled_domains",domains);
        }

        if(whiteListedIPs != null) {
            request.put("only_white_listed_ip_addresses",true);
            ArrayNode ipAddresses = Response.createArray();

            for(String ipAddress : whiteListedIPs){
                ipAddresses.add(ipAddress);
            }

            request.set("white_listed_ip_addresses",ipAddresses);
        }

        if(credentials != null) {
            ArrayNode credentialsNode = Response.createArray();
            for(ApiTokenCredential credential : credentials) {
                // Credentials are sent as their enum constant names.
                credentialsNode.add(credential.name());
            }
            request.set("credentials",credentialsNode);
        }

        // The request timeout and the await are both one minute; no project is set on this
        // request.
        request.setTimeOut(1, TimeUnit.MINUTES);
        ClientTask task = nodeClient.createAsyncTask(request);

        task.exec();
        final Response response = task.await(1, TimeUnit.MINUTES);
        return response.getObjectOutput().get("token").asText();
    }


    /**
     * Sends no project and no input and waits up to 30 seconds; the output is read as a JSON
     * array.
     */
    public ArrayNode listModelsForGis() throws BimWorksException {
        Request request = nodeClient.createRequest();
        request.setTaskName("ListModelsForGis");

        ClientTask task = nodeClient.createAsyncTask(request);
        try {
            task.exec();
            final Response response = task.await(30, TimeUnit.SECONDS);
            return response.getArrayOutput();
        } catch (ExecuteException e) {
            throw new BimWorksException(e);

        } catch (InterruptedException e) {
            // Restores the thread's interrupt flag before converting to BimWorksException, so code
            // further up still sees the interruption.
            Thread.currentThread().interrupt();
            throw new BimWorksException(DefaultErrorCode.INTERRUPTED);
        }
    }

    public NodeClient getApi() {
        return nodeClient;
    }

    public String getLastScreenshotNew(UUID modelUuid) throws BimWorksException {
        Request request = nodeClient.createRequest();
        request.setTaskName("GetLastScreenshotNew");
        ArrayNode models = Response.createArray();
        models.add(modelUuid.toString());
        request.getObjectInput().set("models",models);

        ClientTask task = nodeClient.createAsyncTask(request);
        try {
            task.exec();
            final Response response = task.await(30, TimeUnit.SECONDS);
            if(response.hasStreams()){
            }
        } catch (ExecuteException e) {
            throw new BimWorksException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new BimWorksException(DefaultErrorCode.INTERRUPTED);
        }
        return null;
    }
    /**
     * Shared runner for the facades: it starts the task, waits up to 30 seconds and returns the
     * raw output. An ExecuteException becomes BimWorksException, and an interruption restores the
     * flag and throws with INTERRUPTED.
     */
    public JsonNode executeAsyncTask(Request request) throws BimWorksException {
        ClientTask task = nodeClient.createAsyncTask(request);
        try {
            task.exec();
            final Response response = task.await(30, TimeUnit.SECONDS);
            return response.getOutput();

        } catch (ExecuteException e) {
            throw new BimWorksException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new BimWorksException(DefaultErrorCode.INTERRUPTED);
        }
    }

    /**
     * Facades create their requests here, so each one comes from the shared NodeClient.
     */
    public Request createRequest() {
        return nodeClient.createRequest();
    }

    public ClientTask createAsyncTask(Request request) {
        return nodeClient.createAsyncTask(request);
    }

    /**
     * The stream can come from a file path, from a URI given with its name, type and size, or from
     * an open InputStream of known size. Each variant returns NodeClient's String for it and
     * throws StreamAlreadyRegisteredException as declared.
     */
    public String registerStream(Path ifcFile) throws StreamAlreadyRegisteredException {
        return nodeClient.registerStream(ifcFile);
    }

    public String registerStream(String name, String contentType, String streamUri, long size) throws MalformedURLException, StreamAlreadyRegisteredException {
        return nodeClient.registerStream(name,contentType,streamUri,size);
    }

    public String registerStream(String name, long size, String type, InputStream is) throws StreamAlreadyRegisteredException {
        return nodeClient.registerStream(name, size, type,is);
    }

    /**
     * Sets the token on the shared NodeClient first and only then starts the asynchronous connect
     * with that same token.
     */
    public void setAuthToken(ObjectNode token) {
        nodeClient.setAuth(token);
        nodeClient.connectAsync(token);
    }
}

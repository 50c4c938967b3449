// A stand-in for the BIM repository server, for development and tests; not the real server.
package nl.miderel.bimworks.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import nl.garririo.backplane.appbase.library.DefaultErrorCode;
import nl.garririo.backplanepublic.common.ExecuteException;
import nl.garririo.backplanepublic.common.Response;
import nl.garririo.backplanepublic.common.ResponseType;
import nl.garririo.backplanepublic.common.TaskIdentifier;
import nl.miderel.bimworks.actions.BimWorksErrorCode;
import nl.miderel.bimworks.client.ApiTokenCredential;
import nl.miderel.bimworks.client.BimQuery;
import nl.miderel.bimworks.client.BimQueryValidationException;
import nl.miderel.bimworks.client.UnsupportedBimQueryVersion;

/**
 * The stand-in's tokens (upload, download, query and API tokens), the model upload they allow, and
 * the model tasks that need no tree of their own (the GIS list and the screenshot).
 */
final class TokenTasks {
    private static final TaskIdentifier UPLOAD = new TaskIdentifier("UploadModelToTree");
    private static final Pattern IFC_HEADER = Pattern.compile("(?s)\\s*ISO-10303-21;.*?FILE_SCHEMA\\s*\\(\\s*\\(\\s*'([^']*)'");
    private static final Set<String> SCHEMAS = Set.of("IFC2X3", "IFC4", "IFC4X1", "IFC4X2", "IFC4X3");
    /** The bytes read between two PROGRESS updates of an upload. */
    private static final int CHUNK = 64 * 1024;

    static {
        UPLOAD.setProjectName("BimRepository");
    }

    private TokenTasks() {
    }

    static void register(StubServer server) {
        ApiTokenCredential read = ApiTokenCredential.READ;
        ApiTokenCredential write = ApiTokenCredential.WRITE;
        server.task("GenerateUploadModelToTreeToken", write, call -> {
            ObjectNode folder = server.tree.activeNode(call.uuid("node_uuid"));
            if (!folder.get("folder").asBoolean()) {
                throw new ExecuteException(BimWorksErrorCode.NOT_A_FOLDER_NODE, "Models are uploaded into a folder");
            }
            ObjectNode claims = claims("upload").put("node_uuid", folder.get("uuid").asText()).put("filename", call.text("filename"));
            ObjectNode output = Response.createObject();
            output.set("task", UPLOAD.toJson());
            output.putObject("input").put("token", token(call, claims));
            return output;
        });
        server.task(UPLOAD.getTaskName(), write, call -> {
            List<byte[]> streams = call.streams();
            ObjectNode claims = open(call, "upload");
            if (streams.isEmpty()) {
                throw new ExecuteException(BimWorksErrorCode.NO_STREAM, "No model file attached");
            }
            byte[] bytes = streams.get(0);
            String filename = claims.get("filename").asText();
            UUID node = UUID.fromString(server.tree.create(UUID.fromString(claims.get("node_uuid").asText()), filename,
                    false, call.username(), false).get("uuid").asText());
            for (int done = 0; done < bytes.length;) {
                done = Math.min(bytes.length, done + CHUNK);
                call.push(ResponseType.PROGRESS, null, Response.createObject().put("message", "Reading " + filename)
                        .put("pct", 100L * done / bytes.length));
            }
            ObjectNode version = server.tree.addVersion(node, filename, bytes.length, call.username());
            Matcher header = IFC_HEADER.matcher(new String(bytes, StandardCharsets.ISO_8859_1));
            boolean ifc = header.lookingAt();
            if (!ifc || !SCHEMAS.contains(header.group(1).toUpperCase())) {
                String message = ifc ? "Unknown IFC schema " + header.group(1) : "No IFC header";
                server.tree.addError(node, filename, message, call.username());
                throw new ExecuteException(BimWorksErrorCode.UNKNOWN_IFC_SCHEMA, message + " in " + filename);
            }
            return Response.createObject().put("node_uuid", node.toString())
                    .put("version_uuid", version.get("uuid").asText()).put("schema", header.group(1).toUpperCase());
        });
        server.task("GenerateDownloadToken", read, call -> Response.createObject().put("token", token(call,
                claims("download").put("node_uuid", server.tree.activeNode(call.uuid("node_uuid")).get("uuid").asText()))));
        server.task("GenerateQueryToken", read, call -> {
            BimQuery query;
            try {
                query = BimQuery.of((ObjectNode) call.input.get("query"));
            } catch (UnsupportedBimQueryVersion e) {
                throw new ExecuteException(BimWorksErrorCode.UNSUPPORTED_QUERY_VERSION, e.getMessage());
            } catch (BimQueryValidationException | RuntimeException e) {
                throw new ExecuteException(BimWorksErrorCode.INVALID_BIM_QUERY, "Invalid query: " + e.getMessage());
            }
            ObjectNode claims = claims("query").put("type", call.text("type")).put("output", call.text("output"));
            claims.set("models", models(server, call.input.get("models")));
            claims.set("query", query.toJson());
            claims.set("paths", call.input.get("paths"));
            return Response.createObject().put("token", token(call, claims));
        });
        server.task("CreateApiToken", write, call -> {
            if (server.settings.userName(call.uuid("node_uuid")) == null) {
                throw new ExecuteException(DefaultErrorCode.USER_NOT_FOUND, "No user " + call.text("node_uuid"));
            }
            String token = UUID.randomUUID().toString();
            server.apiTokens.put(token, call.input.deepCopy());
            return Response.createObject().put("token", token);
        });
        server.task("ListModelsForGis", read, call -> Response.createArray().addAll(modelNodes(server)));
        server.task("GetLastScreenshotNew", read, call -> {
            models(server, call.input.get("models"));
            throw new ExecuteException(BimWorksErrorCode.NO_3D_RENDERER, "The stand-in has no 3D renderer");
        });
    }

    private static ObjectNode claims(String use) {
        return Response.createObject().put("use", use);
    }

    /** A token: the claims with their expiry (now + expires_seconds), sealed and written as Base64 text. */
    private static String token(Call call, ObjectNode claims) throws ExecuteException {
        claims.put("expires", System.currentTimeMillis() + Long.parseLong(call.text("expires_seconds")) * 1000);
        return Base64.getUrlEncoder().encodeToString(call.server.seal(claims).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The claims of the request's token, made for this use: INVALID_AUTHORIZATION when forged, TOKEN_EXPIRED past its expiry. */
    private static ObjectNode open(Call call, String use) throws ExecuteException {
        ObjectNode claims;
        try {
            claims = call.server.open(Response.OBJECT_MAPPER.readTree(Base64.getUrlDecoder().decode(call.text("token"))));
        } catch (IOException | IllegalArgumentException e) {
            claims = null;
        }
        if (claims == null || !use.equals(claims.path("use").asText())) {
            throw new ExecuteException(BimWorksErrorCode.INVALID_AUTHORIZATION, "Not a valid " + use + " token");
        }
        if (System.currentTimeMillis() >= claims.get("expires").asLong()) {
            throw new ExecuteException(BimWorksErrorCode.TOKEN_EXPIRED, "The " + use + " token has expired");
        }
        return claims;
    }

    /** Copies of the active model nodes (the nodes that are no folder). */
    private static List<ObjectNode> modelNodes(StubServer server) {
        synchronized (server.tree) {
            return server.tree.activeNodes(null).stream().filter(n -> !n.get("folder").asBoolean())
                    .map(ObjectNode::deepCopy).toList();
        }
    }

    /** The models of a request: at least one, each the uuid of an active model node. */
    private static JsonNode models(StubServer server, JsonNode models) throws ExecuteException {
        if (models == null || models.isEmpty()) {
            throw new ExecuteException(BimWorksErrorCode.ZERO_MODELS_NOT_ALLOWED, "No models given");
        }
        Set<String> known = modelNodes(server).stream().map(n -> n.get("uuid").asText()).collect(Collectors.toSet());
        for (JsonNode model : models) {
            if (!known.contains(model.asText())) {
                throw new ExecuteException(BimWorksErrorCode.MODEL_NOT_FOUND, "No model " + model.asText());
            }
        }
        return models;
    }
}

// A stand-in for the BIM repository server, for development and tests; not the real server.
package nl.miderel.bimworks.stub;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.UUID;

import nl.garririo.backplane.appbase.library.DefaultErrorCode;
import nl.garririo.backplanepublic.common.ExecuteException;
import nl.garririo.backplanepublic.common.Response;
import nl.miderel.bimworks.actions.BimWorksErrorCode;
import nl.miderel.bimworks.client.ApiTokenCredential;

/**
 * The stand-in's log-in tasks and the tasks that describe the server itself.
 */
final class AccountTasks {
    private AccountTasks() {
    }

    static void register(StubServer server) {
        Call.Handler login = call -> {
            String username = call.text("username");
            if (!call.text("password").equals(server.settings.users.get(username))) {
                throw new ExecuteException(DefaultErrorCode.INVALID_LOGIN, "Wrong username or password");
            }
            ArrayNode credentials = Response.createArray();
            for (ApiTokenCredential credential : ApiTokenCredential.values()) {
                credentials.add(credential.name());
            }
            return answer(server.auth(username, Settings.userUuid(username), credentials));
        };
        server.task("Login", null, login);
        server.task("LoginWithUsernamePassword", null, login);

        Call.Handler withToken = call -> {
            ObjectNode token = server.apiTokens.get(call.text("token"));
            if (token == null || token.path("only_white_listed_ip_addresses").asBoolean()
                    && !StubServer.contains(token.path("white_listed_ip_addresses"), call.request.getRemoteAddr())) {
                throw new ExecuteException(BimWorksErrorCode.INVALID_API_TOKEN, "Invalid API token");
            }
            UUID user = UUID.fromString(token.get("node_uuid").asText());
            ArrayNode credentials = token.has("credentials") ? token.get("credentials").deepCopy() : Response.createArray();
            return answer(server.auth(server.settings.userName(user), user, credentials));
        };
        server.task("LoginWithToken", null, withToken);
        server.task("LoginWithApiToken", null, withToken);

        server.task("GetApplicationVersion", null, call -> Response.createObject().put("version", server.settings.version));
        server.task("GetThisNodeInfo", null, call -> Response.createObject().put("uuid", server.nodeUuid.toString())
                .put("name", "stand-in repository server").put("version", server.settings.version));
    }

    private static ObjectNode answer(ObjectNode auth) {
        ObjectNode output = Response.createObject();
        output.set("auth", auth);
        return output;
    }
}

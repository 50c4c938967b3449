package nl.miderel.bimworks.example;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.UUID;

import nl.miderel.bimworks.client.BimWorksClient;
import nl.miderel.bimworks.client.BimWorksClientFactory;

/**
 * Logs in, makes a folder, uploads the IFC file beside this example into it and prints the
 * folder's listing. Arguments: server address, user and password (defaults: the stand-in server
 * of the README and its user).
 */
public class UploadExample {

    public static void main(String[] args) throws Exception {
        String address = args.length > 0 ? args[0] : "http://127.0.0.1:8080";
        String username = args.length > 1 ? args[1] : "admin";
        String password = args.length > 2 ? args[2] : "admin";
        Path model = Paths.get("example", "sample.ifc");

        try (BimWorksClient client = new BimWorksClientFactory(address)
                .createClientWithUsernamePassword(username, password)) {
            UUID folder = client.fs.createNodeIfNotExists(client.fs.getRootNodeUuid(),
                    "example-" + System.currentTimeMillis(), true);
            ObjectNode token = client.generateUploadToken(folder, Duration.ofMinutes(5), model);
            System.out.println("Uploaded: " + client.uploadModelWithToken(model, token).getOutput());
            System.out.println(client.fs.listNodes(folder).toPrettyString());
        }
        System.exit(0);
    }
}

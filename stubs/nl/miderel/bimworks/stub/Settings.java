// A stand-in for the BIM repository server, for development and tests; not the real server.
package nl.miderel.bimworks.stub;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;

/**
 * The stand-in's settings: where it listens, the version it reports and the users that may log in.
 */
public class Settings {
    public static final Path FILE = Path.of("stubs", "stub-server.properties");

    public final int port;
    public final String bind;
    public final String version;
    /** User name to password. */
    public final Map<String, String> users = new TreeMap<>();

    public Settings(Properties properties) {
        port = Integer.parseInt(properties.getProperty("port", "8080"));
        bind = properties.getProperty("bind", "127.0.0.1");
        version = properties.getProperty("version");
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith("user.")) {
                users.put(key.substring(5), properties.getProperty(key));
            }
        }
    }

    public static Settings load() throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        return new Settings(properties);
    }

    /** A user's uuid: the same for a name on every start. */
    public static UUID userUuid(String username) {
        return UUID.nameUUIDFromBytes(("user:" + username).getBytes(StandardCharsets.UTF_8));
    }

    /** The name of the user with this uuid, or null. */
    public String userName(UUID uuid) {
        return users.keySet().stream().filter(name -> userUuid(name).equals(uuid)).findFirst().orElse(null);
    }
}

package nl.garririo.backplanepublic.client;

/**
 * Scheme, host and port of a server; toString gives its base URL, such as "https://host:443".
 */
public class HttpHost {

	private final String schema;
	private final String host;
	private final int port;

	public HttpHost(String schema, String host, int port) {
		this.schema = schema;
		this.host = host;
		this.port = port;
	}

	public String getSchema() {
		return schema;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	@Override
	public String toString() {
		return schema + "://" + host + ":" + port;
	}
}

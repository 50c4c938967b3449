package nl.garririo.backplanepublic.client;

/**
 * Scheme, host and port of a server; toString gives its base URL, such as "https://host:443".
 */
public class HttpHost {

	private final String scheme;
	private final String host;
	private final int port;

	public HttpHost(String scheme, String host, int port) {
		this.scheme = scheme;
		this.host = host;
		this.port = port;
	}

	public String getSchema() {
		return scheme;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	@Override
	public String toString() {
		return scheme + "://" + host + ":" + port;
	}
}

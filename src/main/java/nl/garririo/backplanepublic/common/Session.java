package nl.garririo.backplanepublic.common;

/**
 * Who sent a request: the token of its auth and the user's name.
 */
public class Session {

	private final String token;
	private final String username;

	public Session(String token, String username) {
		this.token = token;
		this.username = username;
	}

	public String getToken() {
		return token;
	}

	public String getUsername() {
		return username;
	}
}

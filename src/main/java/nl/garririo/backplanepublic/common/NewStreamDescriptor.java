package nl.garririo.backplanepublic.common;

/**
 * Names a stream by its key; a Jackson bean, written into and read from a Response's "newstreams".
 */
public class NewStreamDescriptor {

	private String key;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}

package nl.garririo.backplane.conf;

/**
 * Defines the main protocol (public)
 */
public enum ProtocolConfiguration
{
	/**
	 * Only these two values exist. Nothing here ties them to the protocol strings of the network
	 * configuration classes.
	 */
	HTTP,
	HTTPS
}

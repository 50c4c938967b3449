package nl.garririo.backplane.conf;

/**
 * A network reached over https.
 */
public class HttpsNetworkConfiguration	extends	NetworkConfiguration
{
	@Override
	public String getProtocol()
	{
		return "https";
	}
}

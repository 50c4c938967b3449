/*
 * A NetworkConfiguration that reports http as its protocol, which getDefaultPublicUrl then places
 * into the URLs it builds.
 */
package nl.garririo.backplane.conf;

public class HttpNetworkConfiguration	extends	NetworkConfiguration
{


	@Override
	public String getProtocol()
	{
		return "http";
	}

}

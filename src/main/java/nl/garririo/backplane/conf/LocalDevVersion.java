/*
 * Singleton Version for local development builds, carrying no numbers; it serializes to the bare
 * JSON string LOCALDEV, which Version.of maps back to INSTANCE.
 */
package nl.garririo.backplane.conf;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.TextNode;

public class LocalDevVersion implements Version
{
	public static final LocalDevVersion INSTANCE = new LocalDevVersion();
	
	private LocalDevVersion()
	{
		
	}

	@Override
	public String getVersionString()
	{
		return "LOCALDEV";
	}

	@Override
	public JsonNode toJson()
	{
		return TextNode.valueOf("LOCALDEV");
	}

}

/*
 * Common contract for version values. of returns LocalDevVersion.INSTANCE for the text LOCALDEV
 * and otherwise casts to an object node, so any other text or array fails.
 */
package nl.garririo.backplane.conf;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public interface Version
{
	String getVersionString();
	JsonNode toJson();
	
	static Version of(JsonNode node)
	{
		if(node.isTextual() 
				&& node.asText().equals("LOCALDEV"))
		{
			return	LocalDevVersion.INSTANCE;
		}
		return BuiltVersion.of((ObjectNode)node);
	}
}

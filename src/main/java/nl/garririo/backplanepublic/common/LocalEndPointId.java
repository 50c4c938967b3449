/*
 * Endpoint id made from a UUID, whose specified form prefixes it with "i".
 */
package nl.garririo.backplanepublic.common;

import java.util.UUID;

public class LocalEndPointId extends EndPointId {

	public LocalEndPointId(UUID uuid) {
		super(uuid.toString());
	}

	@Override
	public String getSpecifiedId() {
		return "i" + id;
	}
}

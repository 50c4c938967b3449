/*
 * Lets an object write itself as JSON onto a Jackson JsonGenerator.
 */
package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;

public interface JsonStreamer {

	void stream(JsonGenerator jgen) throws IOException;
}

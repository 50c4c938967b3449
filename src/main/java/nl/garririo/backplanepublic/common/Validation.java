package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;

/**
 * Checks one input field of a request: the node type it must have, and the value it yields.
 */
public interface Validation {

	JsonNodeType getNodeType();

	Object validate(String fieldName, JsonNode node) throws RequestValidationException;
}

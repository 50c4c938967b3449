/*
 * Holds one query condition made of a field name, a comparison operator and an optional JSON
 * value. It converts to and from a JSON object with name, operator and value keys. Queries sort by
 * name alone.
 */
package nl.miderel.bimworks.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import nl.garririo.backplanepublic.common.Response;

public class QuantityValueQuery implements Comparable<QuantityValueQuery>, CompareQuery {
    private String name;
    private Operator operator;
    private JsonNode value;

    public QuantityValueQuery(String name, Operator operator, JsonNode value) {
        this.name = name;
        this.operator = operator;
        this.value = value;
    }

    public String getFullFieldName() {
        return name;
    }

    public String getFullName() {
        return name;
    }

    public ObjectNode toJson() {
        ObjectNode result = Response.createObject();
        result.put("name", name);
        result.set("operator", operator.toJson());
        // The value key is left out when value is null, so a condition without a value, such as
        // EXISTS, serializes with only name and operator.
        if (value != null) {
            result.set("value", value);
        }
        return result;
    }

    public Operator getOperator() {
        return operator;
    }

    @Override
    public JsonNode getValue() {
        return value;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int compareTo(QuantityValueQuery o) {
        return getName().compareTo(o.getName());
    }

    public static QuantityValueQuery of(JsonNode fromJson) {
        // A missing or null operator falls back to Operator.EXISTS. A missing value field gives a
        // null value, but the name field must be present.
        return new QuantityValueQuery(fromJson.get("name").asText(), fromJson.hasNonNull("operator") ? Operator.bySymbol(fromJson.get("operator").asText()) : Operator.EXISTS, fromJson.get("value"));
    }
}

/*
 * Query condition on one named field, with an operator and a comparison value, turned into a JSON
 * object for the server.
 */
package nl.miderel.bimworks.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import nl.garririo.backplanepublic.common.Response;

public class FieldQuery implements CompareQuery {

    private String fieldName;
    private Operator operator;
    private JsonNode value;

    public FieldQuery(String fieldName, Operator operator, JsonNode value) {
        this.fieldName = fieldName;
        this.operator = operator;
        this.value = value;
    }

    @Override
    public Operator getOperator() {
        return operator;
    }

    @Override
    public JsonNode getValue() {
        return value;
    }

    public String getFieldName() {
        return fieldName;
    }

    @Override
    public String getName() {
        return fieldName;
    }

    public ObjectNode toJson() {
        ObjectNode root = Response.OBJECT_MAPPER.createObjectNode();
        root.put("name",fieldName);
        root.set("operator",operator.toJson());
        // The value is written even when it is null, in which case Jackson stores a JSON null;
        // CalculatedValueQuery omits the member instead.
        root.set("value",value);

        return root;
    }
}

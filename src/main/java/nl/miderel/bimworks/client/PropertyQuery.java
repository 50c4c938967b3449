package nl.miderel.bimworks.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import nl.garririo.backplanepublic.common.Response;

/**
 * Compares one property, identified by its property set and name.
 */
public class PropertyQuery {

    private String propertySetName;
    private String name;
    private Operator operator;
    private JsonNode value;

    public PropertyQuery(String propertySetName, String name, Operator operator, JsonNode value) {
        this.propertySetName = propertySetName;
        this.name = name;
        this.operator = operator;
        this.value = value;
    }

    /**
     * Written in the keys BimQuery.of reads. "value" is left out when null, so of reads the query
     * back as an existence test.
     */
    public ObjectNode toJson() {
        ObjectNode root = Response.createObject();
        root.put("propertySetName", propertySetName);
        root.put("name", name);
        root.set("operator", operator.toJson());
        if (value != null)
            root.set("value", value);

        return root;
    }
}

/*
 * Query condition on a calculated value that is addressed by a path of keys. It is sent to the
 * server as a dot-joined name, an operator and an optional value, and instances are ordered by
 * that name.
 */
package nl.miderel.bimworks.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Joiner;

import nl.garririo.backplanepublic.common.Response;

public class CalculatedValueQuery implements Comparable<CalculatedValueQuery>, CompareQuery {

    private String[] path;
    private Operator operator;
    private JsonNode value;


    public CalculatedValueQuery(String path[], Operator operator, JsonNode value) {
        this.path = path;
        this.operator = operator;
        this.value = value;
    }

    /**
     * Existence test only: the operator is EXISTS and the value stays null, so toJson leaves out
     * "value".
     */
    public CalculatedValueQuery(String[] path) {
        this.path = path;
        this.operator = Operator.EXISTS;
    }

    public String[] getPath() {
        return path;
    }

    public ObjectNode toJson() {
        ObjectNode root = Response.createObject();
        // Joins the path with dots, so {"Pset","Area"} becomes "Pset.Area"; a null element makes
        // Guava's Joiner throw NullPointerException.
        root.put("name", Joiner.on(".").join(path));
        root.set("operator", operator.toJson());
        if (value != null)
            root.set("value", value);

        return root;
    }

    @Override
    public Operator getOperator() {
        return operator;
    }

    @Override
    public JsonNode getValue() {
        return value;
    }

    @Override
    public String getName() {
        return Joiner.on(".").join(path);
    }

    @Override
    public int compareTo(CalculatedValueQuery o) {
        // Lexicographic order on the joined name: "A.b" sorts before "A.c", which sorts before
        // "B".
        return getName().compareTo(o.getName());
    }

    public String getFullFieldName() {
        return Joiner.on(".").join(path);
    }
}

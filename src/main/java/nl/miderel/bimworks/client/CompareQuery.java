/*
 * Common view of a query condition (name, operator and comparison value) that FieldQuery and
 * CalculatedValueQuery both implement.
 */
package nl.miderel.bimworks.client;

import com.fasterxml.jackson.databind.JsonNode;

public interface CompareQuery {
    public JsonNode getValue();
    public Operator getOperator();

    public String getName();
}

package nl.miderel.bimworks.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.TextNode;

/**
 * Comparison of a query. In JSON each operator is written and read as its symbol.
 */
public enum Operator {
    EXISTS("exists"),
    EQUALS("="),
    LESS_THAN("<"),
    LESS_THAN_OR_EQUAL("<="),
    GREATER_THAN(">"),
    GREATER_THAN_OR_EQUAL(">=");

    private final String symbol;

    Operator(String symbol) {
        this.symbol = symbol;
    }

    public JsonNode toJson() {
        return TextNode.valueOf(symbol);
    }

    /**
     * An unknown symbol throws IllegalArgumentException, as Enum.valueOf does for a name.
     */
    public static Operator bySymbol(String symbol) {
        for (Operator operator : values()) {
            if (operator.symbol.equals(symbol)) {
                return operator;
            }
        }
        throw new IllegalArgumentException("Unknown operator: " + symbol);
    }
}

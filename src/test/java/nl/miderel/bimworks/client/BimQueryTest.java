/*
 * Checks that BimQuery.of reads query JSON and toJson writes it back so the two round-trip, that
 * loose forms such as a single group string or properties without set or operator are accepted,
 * and that a missing or unsupported version or an unknown key is refused.
 */
package nl.miderel.bimworks.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.DoubleNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.Set;

import nl.miderel.bimworks.actions.Discipline;

import org.junit.jupiter.api.Test;

class BimQueryTest {

    private static ObjectNode json(String text) throws Exception {
        // Single quotes in the test texts become double quotes before parsing.
        return (ObjectNode) BimQuery.OBJECT_MAPPER.readTree(text.replace('\'', '"'));
    }

    @Test
    void querySurvivesOfToJson() throws Exception {
        BimQuery query = BimQuery.of(json("{'version': 1, 'buildingStoreyNames': ['Ground floor', 'Roof']}"));
        query.addType("IfcWall", "IfcDoor");
        query.addField("Name", Operator.EQUALS, TextNode.valueOf("Door 1"));
        query.addField("Height", Operator.GREATER_THAN, 2.5);
        query.addProperty("Pset_WallCommon", "IsExternal", Operator.EQUALS, BooleanNode.TRUE);
        query.addCalculatedValue(new CalculatedValueQuery(new String[] {"area", "net"}, Operator.LESS_THAN_OR_EQUAL, DoubleNode.valueOf(10)));
        query.addQuantity(new QuantityValueQuery("NetVolume", Operator.EXISTS, null));
        query.addDiscipline(Discipline.architecture);

        ObjectNode written = query.toJson();
        // Reading the written JSON and writing it again gives equal JSON, so every added part
        // survives the round trip.
        assertEquals(written, BimQuery.of(written).toJson());
        assertEquals(2, written.get("buildingStoreyNames").size());
    }

    @Test
    void modelInfoIsWrittenAndLooseFormsAreRead() throws Exception {
        BimQuery query = new BimQuery();
        query.addModelInfo("schema", "IFC4");
        assertEquals("IFC4", query.toJson().get("modelInfo").get("schema").asText());
        // Reading JSON that holds modelInfo must not throw.
        BimQuery.of(query.toJson());

        // A single group string becomes the set {"type"}, and properties given without a property
        // set are kept under the key "*", one with only a name, one with operator and value.
        BimQuery read = BimQuery.of(json("{'version': 1, 'group': 'type', "
                + "'properties': [{'name': 'Width'}, {'name': 'Height', 'operator': '=', 'value': 2}]}"));
        assertEquals(Set.of("type"), read.getGroupFeatures());
        assertEquals(2, read.getProperties().get("*").size());
    }

    @Test
    void ofRefusesBadVersionsAndUnknownKeys() throws Exception {
        // A missing version and an unknown key give BimQueryValidationException; version 2 gives
        // UnsupportedBimQueryVersion.
        assertThrows(BimQueryValidationException.class, () -> BimQuery.of(json("{'types': []}")));
        assertThrows(UnsupportedBimQueryVersion.class, () -> BimQuery.of(json("{'version': 2}")));
        assertThrows(BimQueryValidationException.class, () -> BimQuery.of(json("{'version': 1, 'colour': 'red'}")));
    }
}

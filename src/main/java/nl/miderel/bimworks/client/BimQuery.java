/*
 * Models a filter over building model elements as a set of optional criteria groups, each held in
 * a field that stays null until the first add call for that group creates its collection. Callers
 * build a query through the add methods, many of which return this for chaining, or parse one with
 * of. Parsing copies the incoming JSON, consumes each known key in turn and rejects any key left
 * over. toJson writes the populated groups out under the keys that of reads, always led by the
 * version number, and the has methods report whether a group holds at least one entry.
 */
package nl.miderel.bimworks.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.DoubleNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import nl.miderel.bimworks.actions.Discipline;

public class BimQuery {

    /**
     * Shared instance with no criteria set; of returns it for a null JSON input, so it stands for
     * a query without filters.
     */
    public static final BimQuery ALL = new BimQuery();

    /**
     * Shared Jackson mapper that creates every node written by toJson.
     */
    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * The only format version of accepts; a parsed query's version field is checked against it.
     */
    private static final int VERSION = 1;

    /**
     * Defaults to VERSION for queries built in code; of overwrites it from the input before
     * validating it.
     */
    private int version = VERSION;

    /**
     * A TreeSet, so toJson lists type names in sorted order and drops duplicates.
     */
    private Set<String> types;
    /**
     * A HashSet of boxed levels, so the order in the JSON array is not fixed.
     */
    private Set<Integer> buildingStoreyLevels;

    private Set<String> buildingStoreyNames;
    /**
     * Storey identifiers parsed by Qid.of in of; toJson writes each one through its toString.
     */
    private Set<Qid> buildingStoreyQids;

    private Set<Qid> qids;
    /**
     * Field criteria keyed by field name; adding the same name again replaces the earlier
     * criterion.
     */
    private Map<String, FieldQuery> fields;
    /**
     * Property criteria grouped first by property set name, then by property name; a null set name
     * is stored under "*", and a repeated set and name pair replaces the earlier criterion.
     */
    private Map<String, Map<String, PropertyQuery>> properties;
    /**
     * A TreeSet with no comparator, so entries are ordered and deduplicated by the natural
     * ordering of CalculatedValueQuery.
     */
    private Set<CalculatedValueQuery> calculatedValues;
    private Set<QuantityValueQuery> quantities;

    /**
     * Written by enum constant name; of reads them back through valueOf on the lowercased text.
     */
    private Set<Discipline> disciplines;

    private Set<String> layers;
    private Set<String> classifications;
    private Set<String> materialNames;

    private Set<String> guids;

    private Set<String> propertySets;

    private Set<String> zones;

    /**
     * Filled only through addModelInfo; written by toJson as a nested object rather than an array.
     */
    private Map<String, String> modelInfo;

    /**
     * Kept in insertion order by a LinkedHashSet; written under the JSON key "group" and reported
     * by hasAggregations.
     */
    private Set<String> groupFeatures;

    /**
     * Tests for null rather than emptiness, so a group that an add call or setter created counts
     * as set even when it holds nothing, for example after setBuildingStoreyQids with an empty
     * set.
     */
    public boolean isEmpty() {
        return types == null &&
                buildingStoreyLevels == null &&
                qids == null &&
                fields == null &&
                properties == null &&
                calculatedValues == null &&
                quantities == null &&
                disciplines == null &&
                layers == null &&
                classifications == null &&
                materialNames == null &&
                buildingStoreyNames == null &&
                guids == null &&
                propertySets == null &&
                zones == null &&
                buildingStoreyQids == null &&
                modelInfo == null;
    }

    /**
     * Adds each given name; calling it with no arguments still creates the empty set, which makes
     * isEmpty return false while hasTypes stays false.
     */
    public BimQuery addType(String... type) {
        if (this.types == null) {
            this.types = new TreeSet<>();
        }
        for (String t : type) {
            this.types.add(t);
        }
        return this;
    }

    /**
     * The int is boxed into the set, so a level added twice is stored once.
     */
    public BimQuery addBuildingStoreyLevel(int level) {
        if (this.buildingStoreyLevels == null) {
            this.buildingStoreyLevels = new HashSet<>();
        }
        this.buildingStoreyLevels.add(level);
        return this;
    }

    /**
     * Builds a new ObjectNode starting with version, then adds one entry per non-null group; a
     * group created but left empty is written as an empty array. For example, a query with
     * addType("IfcWall") and addBuildingStoreyLevel(2) yields
     * {"version":1,"types":["IfcWall"],"buildingStoreyLevels":[2]}.
     */
    public ObjectNode toJson() {
        ObjectNode node = OBJECT_MAPPER.createObjectNode();
        node.put("version", version);
        if (types != null) {
            ArrayNode result = OBJECT_MAPPER.createArrayNode();
            for (String type : types) {
                result.add(type);
            }
            node.set("types", result);
        }
        // Each key maps to its string value in a nested object.
        if (modelInfo != null) {
            ObjectNode result = OBJECT_MAPPER.createObjectNode();
            for (String modelInfoKey : modelInfo.keySet()) {
                result.put(modelInfoKey, modelInfo.get(modelInfoKey));
            }
            node.set("modelInfo", result);
        }
        if (buildingStoreyLevels != null) {
            ArrayNode result = OBJECT_MAPPER.createArrayNode();
            for (Integer level : buildingStoreyLevels) {
                result.add(level.intValue());
            }
            node.set("buildingStoreyLevels", result);
        }
        if (buildingStoreyQids != null) {
            ArrayNode result = OBJECT_MAPPER.createArrayNode();
            for (Qid storeyQid : buildingStoreyQids) {
                result.add(storeyQid.toString());
            }
            node.set("buildingStoreyQids", result);
        }
        if (buildingStoreyNames != null) {
            ArrayNode result = OBJECT_MAPPER.createArrayNode();
            for (String storeyName : buildingStoreyNames) {
                result.add(storeyName);
            }
            node.set("buildingStoreyNames", result);
        }
        if (layers != null) {
            ArrayNode result = OBJECT_MAPPER.createArrayNode();
            for (String layer : layers) {
                result.add(layer);
            }
            node.set("layers", result);
        }
        if (zones != null) {
            ArrayNode result = OBJECT_MAPPER.createArrayNode();
            for (String zone : zones) {
                result.add(zone);
            }
            node.set("zones", result);
        }
        if (materialNames != null) {
            ArrayNode result = OBJECT_MAPPER.createArrayNode();
            for (String materialName : materialNames) {
                result.add(materialName);
            }
            node.set("materialNames", result);
        }
        // Quantities, fields, properties and calculated criteria each serialize themselves through
        // their own toJson.
        if (quantities != null) {
            ArrayNode result = OBJECT_MAPPER.createArrayNode();
            for (QuantityValueQuery quantity : quantities) {
                result.add(quantity.toJson());
            }
            node.set("quantities", result);
        }
        if (classifications != null) {
            ArrayNode result = OBJECT_MAPPER.createArrayNode();
            for (String classification : classifications) {
                result.add(classification);
            }
            node.set("classifications", result);
        }
        if (qids != null) {
            ArrayNode result = OBJECT_MAPPER.createArrayNode();
            for (Qid qid : qids) {
                result.add(qid.toString());
            }
            node.set("qids", result);
        }
        if (disciplines != null) {
            ArrayNode result = OBJECT_MAPPER.createArrayNode();
            for (Discipline discipline : disciplines) {
                result.add(discipline.name());
            }
            node.set("disciplines", result);
        }
        if (guids != null) {
            ArrayNode result = OBJECT_MAPPER.createArrayNode();
            for (String guid : guids) {
                result.add(guid);
            }
            node.set("guids", result);
        }
        // Only the FieldQuery values are emitted; the map keys are not written separately, and the
        // TreeMap keeps the values in field-name order.
        if (fields != null) {
            ArrayNode result = OBJECT_MAPPER.createArrayNode();
            for (String fieldName : fields.keySet()) {
                FieldQuery fieldQuery = fields.get(fieldName);
                result.add(fieldQuery.toJson());
            }
            node.set("fields", result);
        }
        // The two-level property map is flattened into one array, so the set grouping survives
        // only in what each PropertyQuery writes for itself.
        if (properties != null) {
            ArrayNode result = OBJECT_MAPPER.createArrayNode();
            for (String propertySet : properties.keySet()) {
                Map<String, PropertyQuery> propertiesInSet = properties.get(propertySet);
                for (String propertyName : propertiesInSet.keySet()) {
                    PropertyQuery propertyQuery = propertiesInSet.get(propertyName);
                    result.add(propertyQuery.toJson());
                }
            }
            node.set("properties", result);
        }
        if (propertySets != null) {
            ArrayNode result = OBJECT_MAPPER.createArrayNode();
            for (String pset : propertySets) {
                result.add(pset);
            }
            node.set("propertySets", result);
        }
        if (calculatedValues != null) {
            ArrayNode result = OBJECT_MAPPER.createArrayNode();
            for (CalculatedValueQuery c : calculatedValues) {
                result.add(c.toJson());
            }
            // Written under "calculated", the key that of reads back.
            node.set("calculated", result);
        }
        if (groupFeatures != null) {
            ArrayNode result = OBJECT_MAPPER.createArrayNode();
            for (String group : groupFeatures) {
                result.add(group);
            }
            node.set("group", result);
        }
        return node;
    }

    /**
     * Creates the outer and inner maps on demand. A null propertySet is normalized to "*" before
     * the lookup, so every criterion without a set shares one inner map, and the new PropertyQuery
     * receives the normalized set name.
     */
    public BimQuery addProperty(String propertySet, String name, Operator operator, JsonNode value) {
        if (this.properties == null) {
            this.properties = new HashMap<>();
        }
        if (propertySet == null) {
            propertySet = "*";
        }
        Map<String, PropertyQuery> propertiesInSet = this.properties.get(propertySet);
        if (propertiesInSet == null) {
            propertiesInSet = new HashMap<>();
            this.properties.put(propertySet, propertiesInSet);
        }
        propertiesInSet.put(name, new PropertyQuery(propertySet, name, operator, value));
        return this;
    }

    /**
     * Parses a version 1 query. The input is deep-copied so removing consumed keys leaves the
     * caller's node unchanged; each known key is read and then removed, and any key still present
     * afterwards raises BimQueryValidationException. Array-valued keys are cast to ArrayNode, so a
     * non-array value there ends in ClassCastException.
     */
    public static BimQuery of(ObjectNode json) throws UnsupportedBimQueryVersion, BimQueryValidationException {
        if (json == null) {
            return ALL;
        }
        BimQuery query = new BimQuery();
        ObjectNode rest = json.deepCopy();

        // Version is mandatory and checked before anything else; for example {"version":2} raises
        // UnsupportedBimQueryVersion with 2 and 1, and asInt turns non-numeric text into 0, which
        // also fails the check.
        if (!rest.has("version")) {
            throw new BimQueryValidationException("version field is required");
        }
        query.version = rest.get("version").asInt();
        rest.remove("version");
        if (query.version != VERSION) {
            throw new UnsupportedBimQueryVersion(query.version, VERSION);
        }

        // Property set names listed here are kept apart from the set names inside property
        // criteria.
        if (rest.has("propertySets")) {
            for (JsonNode propertySet : (ArrayNode) rest.get("propertySets")) {
                query.addPropertySet(propertySet.asText());
            }
            rest.remove("propertySets");
        }

        // Uses hasNonNull, so an explicit null value leaves the key in rest and it is later
        // reported as unexpected.
        if (rest.hasNonNull("modelInfo")) {
            // Entries are iterated but not parsed
            for (JsonNode modelInfo : rest.get("modelInfo")) {
            }
            rest.remove("modelInfo");
        }

        if (rest.has("types")) {
            for (JsonNode type : (ArrayNode) rest.get("types")) {
                query.addType(type.asText());
            }
            rest.remove("types");
        }

        if (rest.has("zones")) {
            for (JsonNode zone : (ArrayNode) rest.get("zones")) {
                query.addZone(zone.asText());
            }
            rest.remove("zones");
        }

        if (rest.has("guids")) {
            for (JsonNode guid : (ArrayNode) rest.get("guids")) {
                query.addGuid(guid.asText());
            }
            rest.remove("guids");
        }

        if (rest.has("buildingStoreyLevels")) {
            for (JsonNode level : (ArrayNode) rest.get("buildingStoreyLevels")) {
                query.addBuildingStoreyLevel(level.asInt());
            }
            rest.remove("buildingStoreyLevels");
        }

        // An invalid identifier aborts the whole parse with a BimQueryValidationException that
        // carries the InvalidQidException message.
        if (rest.hasNonNull("buildingStoreyQids")) {
            for (JsonNode storeyQid : (ArrayNode) rest.get("buildingStoreyQids")) {
                try {
                    query.addBuildingStoreyQid(Qid.of(storeyQid.asText()));
                } catch (InvalidQidException e) {
                    throw new BimQueryValidationException(e.getMessage());
                }
            }
            rest.remove("buildingStoreyQids");
        }

        if (rest.has("buildingStoreyNames")) {
            for (JsonNode storeyName : (ArrayNode) rest.get("buildingStoreyNames")) {
                query.addBuildingStoreyName(storeyName.asText());
            }
            rest.remove("buildingStoreyNames");
        }

        if (rest.has("qids")) {
            for (JsonNode qid : (ArrayNode) rest.get("qids")) {
                try {
                    query.addQid(Qid.of(qid.asText()));
                } catch (InvalidQidException e) {
                    throw new BimQueryValidationException(e.getMessage());
                }
            }
            rest.remove("qids");
        }

        if (rest.has("classifications")) {
            for (JsonNode classification : (ArrayNode) rest.get("classifications")) {
                query.addClassification(classification.asText());
            }
            rest.remove("classifications");
        }

        if (rest.has("materialNames")) {
            for (JsonNode materialName : (ArrayNode) rest.get("materialNames")) {
                query.addMaterialName(materialName.asText());
            }
            rest.remove("materialNames");
        }

        // Each item needs a name; the operator defaults to EXISTS when absent, and a missing value
        // is read as null and stored as such.
        if (rest.has("fields")) {
            for (JsonNode item : (ArrayNode) rest.get("fields")) {
                String name = item.get("name").asText();
                Operator operator = Operator.EXISTS;
                if (item.has("operator")) {
                    operator = Operator.bySymbol(item.get("operator").asText());
                }
                JsonNode value = item.get("value");
                query.addField(name, operator, value);
            }
            rest.remove("fields");
        }

        if (rest.has("quantities")) {
            for (JsonNode item : (ArrayNode) rest.get("quantities")) {
                query.addQuantity(QuantityValueQuery.of(item));
            }
            rest.remove("quantities");
        }

        if (rest.has("layers")) {
            for (JsonNode layer : (ArrayNode) rest.get("layers")) {
                query.addLayer(layer.asText());
            }
            rest.remove("layers");
        }

        // Names are lowercased before Discipline.valueOf, so only lowercase constant names can
        // match, and an unknown name throws IllegalArgumentException.
        if (rest.has("disciplines")) {
            for (JsonNode discipline : (ArrayNode) rest.get("disciplines")) {
                query.addDiscipline(Discipline.valueOf(discipline.asText().toLowerCase()));
            }
            rest.remove("disciplines");
        }

        if (rest.has("properties")) {
            for (JsonNode item : (ArrayNode) rest.get("properties")) {
                // propertySetName is optional; null sends the criterion to the "*" set inside
                // addProperty.
                String propertySet = item.has("propertySetName") ? item.get("propertySetName").asText() : null;
                // An item with a value must also carry an operator; an item without a value
                // becomes an EXISTS criterion through the two-argument addProperty.
                if (item.has("value")) {
                    query.addProperty(propertySet,
                            item.get("name").asText(),
                            Operator.bySymbol(item.get("operator").asText()),
                            item.get("value"));
                } else {
                    query.addProperty(propertySet, item.get("name").asText());
                }
            }
            rest.remove("properties");
        }

        if (rest.has("calculated")) {
            for (JsonNode item : (ArrayNode) rest.get("calculated")) {
                if (item.has("name")) {
                    // Dotted names are split into segments, so "a.b.c" becomes {"a","b","c"};
                    // items without a name are skipped, but the key is still removed.
                    String[] name = item.get("name").asText().split("\\.");
                    Operator operator = Operator.EQUALS;
                    // The default here is EQUALS, unlike fields whose default is EXISTS; an
                    // explicit null operator also keeps the default.
                    if (item.hasNonNull("operator")) {
                        operator = Operator.bySymbol(item.get("operator").asText());
                    }
                    query.addCalculatedValue(new CalculatedValueQuery(name, operator, item.get("value")));
                }
            }
            rest.remove("calculated");
        }

        if (rest.hasNonNull("group")) {
            // A single value is read with asText; an object is neither, so it adds no group.
            JsonNode group = rest.get("group");
            // Accepts a single value as well as an array
            if (group.isValueNode()) {
                query.addGroup(group.asText());
            } else if (group instanceof ArrayNode) {
                for (JsonNode singleGroup : (ArrayNode) group) {
                    query.addGroup(singleGroup.asText());
                }
            }
            rest.remove("group");
        }

        // features is accepted and discarded without affecting the query.
        if (rest.has("features")) {
            rest.remove("features");
        }

        // Throws on the first key that no block above consumed, so a misspelled key such as "type"
        // fails the whole parse.
        for (Iterator<String> fieldNames = rest.fieldNames(); fieldNames.hasNext(); ) {
            throw new BimQueryValidationException("Unexpected field: " + fieldNames.next());
        }

        return query;
    }

    /**
     * Duplicates are ignored, and insertion order is kept for serialization.
     */
    public BimQuery addGroup(String groupFeature) {
        if (this.groupFeatures == null) {
            this.groupFeatures = new LinkedHashSet<>();
        }
        this.groupFeatures.add(groupFeature);
        return this;
    }

    public void addBuildingStoreyQid(Qid qid) {
        if (this.buildingStoreyQids == null) {
            this.buildingStoreyQids = new HashSet<>();
        }
        this.buildingStoreyQids.add(qid);
    }

    /**
     * A repeated key overwrites its earlier value.
     */
    public void addModelInfo(String key, String value) {
        if (this.modelInfo == null) {
            this.modelInfo = new HashMap<>();
        }
        this.modelInfo.put(key, value);
    }

    public BimQuery addGuid(String guid) {
        if (this.guids == null) {
            this.guids = new HashSet<>();
        }
        this.guids.add(guid);
        return this;
    }

    /**
     * Private; reached only from of when it parses buildingStoreyNames.
     */
    private void addBuildingStoreyName(String buildingStoreyName) {
        if (this.buildingStoreyNames == null) {
            this.buildingStoreyNames = new HashSet<>();
        }
        this.buildingStoreyNames.add(buildingStoreyName);
    }

    public BimQuery addLayer(String layer) {
        if (this.layers == null) {
            this.layers = new HashSet<>();
        }
        this.layers.add(layer);
        return this;
    }

    public void addDiscipline(Discipline discipline) {
        if (this.disciplines == null) {
            this.disciplines = new HashSet<>();
        }
        this.disciplines.add(discipline);
    }

    /**
     * Renders the compact JSON from toJson, so it shows the version and every non-null group.
     */
    @Override
    public String toString() {
        return toJson().toString();
    }

    /**
     * Private and backed by a TreeSet, so Qid values are ordered by their natural ordering;
     * reached only from of.
     */
    private void addQid(Qid qid) {
        if (this.qids == null) {
            this.qids = new TreeSet<>();
        }
        this.qids.add(qid);
    }

    /**
     * The three addField overloads share one TreeMap and replace any earlier criterion for the
     * same name.
     */
    public BimQuery addField(String fieldName, Operator operator, JsonNode value) {
        if (this.fields == null) {
            this.fields = new TreeMap<>();
        }
        this.fields.put(fieldName, new FieldQuery(fieldName, operator, value));
        return this;
    }

    /**
     * Existence check: the operator is EXISTS and the value is null.
     */
    public BimQuery addField(String fieldName) {
        if (this.fields == null) {
            this.fields = new TreeMap<>();
        }
        this.fields.put(fieldName, new FieldQuery(fieldName, Operator.EXISTS, null));
        return this;
    }

    /**
     * Wraps the number in a DoubleNode so it serializes as a JSON number; unlike the other
     * overloads it returns void.
     */
    public void addField(String fieldName, Operator operator, double value) {
        if (this.fields == null) {
            this.fields = new TreeMap<>();
        }
        this.fields.put(fieldName, new FieldQuery(fieldName, operator, DoubleNode.valueOf(value)));
    }

    /**
     * Applies the same "*" normalization as the four-argument overload and stores an EXISTS
     * criterion with a null value; when the maps are absent this overload creates TreeMaps.
     */
    public BimQuery addProperty(String propertySet, String name) {
        if (this.properties == null) {
            this.properties = new TreeMap<>();
        }
        if (propertySet == null) {
            propertySet = "*";
        }
        Map<String, PropertyQuery> propertiesInSet = this.properties.get(propertySet);
        if (propertiesInSet == null) {
            propertiesInSet = new TreeMap<>();
            this.properties.put(propertySet, propertiesInSet);
        }
        propertiesInSet.put(name, new PropertyQuery(propertySet, name, Operator.EXISTS, null));
        return this;
    }

    /**
     * An entry that compares equal to one already present is not added again.
     */
    public BimQuery addCalculatedValue(CalculatedValueQuery calculatedValueQuery) {
        if (this.calculatedValues == null) {
            this.calculatedValues = new TreeSet<>();
        }
        this.calculatedValues.add(calculatedValueQuery);
        return this;
    }

    /**
     * Getters hand back the live collection or null, so changes made through them alter the query.
     */
    public Set<Discipline> getDisciplines() {
        return disciplines;
    }

    public void addClassification(String classification) {
        if (this.classifications == null) {
            this.classifications = new HashSet<>();
        }
        this.classifications.add(classification);
    }

    public BimQuery addMaterialName(String materialName) {
        if (this.materialNames == null) {
            this.materialNames = new HashSet<>();
        }
        this.materialNames.add(materialName);
        return this;
    }

    public void addQuantity(QuantityValueQuery quantity) {
        if (this.quantities == null) {
            this.quantities = new HashSet<>();
        }
        this.quantities.add(quantity);
    }

    public void addPropertySet(String propertySet) {
        if (this.propertySets == null) {
            this.propertySets = new HashSet<>();
        }
        this.propertySets.add(propertySet);
    }

    public BimQuery addZone(String zone) {
        if (this.zones == null) {
            this.zones = new HashSet<>();
        }
        this.zones.add(zone);
        return this;
    }

    public Set<Qid> getBuildingStoreyQids() {
        return buildingStoreyQids;
    }

    /**
     * Replaces the whole set; passing null clears the criterion, and a set passed in is stored as
     * is, so later addBuildingStoreyQid calls add to that same set.
     */
    public void setBuildingStoreyQids(Set<Qid> buildingStoreyQids) {
        this.buildingStoreyQids = buildingStoreyQids;
    }

    public Set<String> getTypes() {
        return this.types;
    }

    public Set<String> getGuids() {
        return this.guids;
    }

    public Set<Integer> getBuildingStoreyLevels() {
        return this.buildingStoreyLevels;
    }

    public Set<String> getMaterialNames() {
        return this.materialNames;
    }

    public Set<String> getLayers() {
        return this.layers;
    }

    public Set<String> getZones() {
        return this.zones;
    }

    public Map<String, Map<String, PropertyQuery>> getProperties() {
        return this.properties;
    }

    /**
     * Collects every property criterion from all sets into one HashSet; it reads properties
     * without a null check, so call it only once hasProperties is true.
     */
    public Set<PropertyQuery> getPropertiesQueries() {
        Set<PropertyQuery> queries = new HashSet<>();
        for (Map<String, PropertyQuery> propertiesInPset : this.properties.values()) {
            for (PropertyQuery p : propertiesInPset.values()) {
                queries.add(p);
            }
        }
        return queries;
    }

    public Map<String, FieldQuery> getFields() {
        return this.fields;
    }

    public Set<CalculatedValueQuery> getCalculatedValues() {
        return this.calculatedValues;
    }

    public Set<String> getClassifications() {
        return this.classifications;
    }

    public Set<String> getBuildingStoreyNames() {
        return this.buildingStoreyNames;
    }

    public Set<QuantityValueQuery> getQuantities() {
        return this.quantities;
    }

    /**
     * The has methods treat null and empty collections alike, whereas isEmpty checks only for
     * null.
     */
    public boolean hasQids() {
        return this.qids != null && !this.qids.isEmpty();
    }

    public boolean hasTypes() {
        return this.types != null && !this.types.isEmpty();
    }

    public boolean hasBuildingStoreyNames() {
        return this.buildingStoreyNames != null  && !this.buildingStoreyNames.isEmpty();
    }

    public boolean hasBuildingStoreyQids() {
        return this.buildingStoreyQids != null && !this.buildingStoreyQids.isEmpty();
    }

    public boolean hasBuildingStoreyLevels() {
        return this.buildingStoreyLevels != null && !this.buildingStoreyLevels.isEmpty();
    }

    public boolean hasMaterialNames() {
        return this.materialNames != null && !this.materialNames.isEmpty();
    }

    public boolean hasLayers() {
        return this.layers != null && !this.layers.isEmpty();
    }

    public boolean hasZones() {
        return this.zones != null && !this.zones.isEmpty();
    }

    public boolean hasClassifications() {
        return this.classifications != null && !this.classifications.isEmpty();
    }

    public Set<Qid> getQids() {
        return this.qids;
    }

    public boolean hasCalculated() {
        return this.calculatedValues != null && !this.calculatedValues.isEmpty();
    }

    public boolean hasGuids() {
        return this.guids != null && !this.guids.isEmpty();
    }

    public boolean hasFields() {
        return this.fields != null && !this.fields.isEmpty();
    }

    public boolean hasProperties() {
        return this.properties != null && !this.properties.isEmpty();
    }

    public boolean hasQuantities() {
        return this.quantities != null && !this.quantities.isEmpty();
    }

    /**
     * Reports group features, which are written as "group" in JSON.
     */
    public boolean hasAggregations() {
        return this.groupFeatures != null && !this.groupFeatures.isEmpty();
    }

    public Set<String> getGroupFeatures() {
        return this.groupFeatures;
    }

    /**
     * Stores the given set directly, in place of the insertion-ordered set that addGroup would
     * create.
     */
    public void setGroupFeatures(Set<String> groupFeatures) {
        this.groupFeatures = groupFeatures;
    }

}

/*
 * A node in the metric tree that holds child metrics and nested groups keyed by id and shares its
 * request context with each child it creates. The add factories build a child with this group as
 * parent and store it through add, so a child's path extends this group's path. toJson renders
 * this group's own fields and then each child's JSON under "children", recursing through nested
 * groups.
 */
package nl.garririo.backplanepublic.common.metrics;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.LongBinaryOperator;

import nl.garririo.backplanepublic.common.MetricType;
import nl.garririo.backplanepublic.common.Response;

public class MetricGroup implements MetricParent, MetricChild {

    private final String id;
    private final String label;
    
    private final RequestContextInterface requestContext;
    
    /**
     * Single put and get calls are atomic. Iterating values() is not covered by the wrapper's
     * lock, so toJson takes it.
     */
    private final Map<String, MetricChild> metrics = Collections.synchronizedMap(new HashMap<String, MetricChild>());

    private final MetricParent parent;
    
    public MetricGroup(MetricParent parent, 
           RequestContextInterface requestContext, 
           String id, 
           String label) {
        
        this.parent = parent;
        this.requestContext = requestContext;
        this.id = id;
        this.label = label;
    }

    @Override
    public String getId() {
        return this.id;
    }
    
    
    /**
     * Returns the map's live values view rather than a copy, so later adds show up in it.
     * Iterating it is not covered by the map's lock the way the loop in toJson is.
     */
    public Iterable<MetricChild> getMetrics() {
        return this.metrics.values();
    }
    
    @Override
    public String getLabel() {
        return this.label;
    }
    
    public IntegerMetric addIntegerMetric(String id, String label) {
        return add(new IntegerMetric(this.requestContext, this, id, label));
    }
    
	public TimeSpanMetric addTimeSpanMetric(String id, String label) {
		return add(new TimeSpanMetric(this.requestContext, this, id, label));
	}
    
	public StringMetric addStringMetricType(String id, String label) {
		return add(new StringMetric(this.requestContext, this, id, label));
	}
    
	public LongMetric addLongMetricType(String id, String label) {
	    return add(new LongMetric(this.requestContext, this, id, label));
	}

	/**
	 * The accumulator is passed through unchanged to the new metric, which decides how successive
	 * values combine.
	 */
	public AccumulatingLongMetric addAccumulatingLongMetricType(String id, String label, LongBinaryOperator accumulator) {
        return add(new AccumulatingLongMetric(this.requestContext, this, id, label, accumulator));
    }

	public ByteSizeMetric addByteSizeMetric(String id, String label, LongBinaryOperator accumulator) {
        return add(new ByteSizeMetric(this.requestContext, this, id, label, accumulator));
    }

	/**
	 * Keyed by getId, so adding a child whose id is already present replaces the earlier one;
	 * adding a fresh group under an existing id drops the old group and its children. The argument
	 * is returned so the typed factories hand back the concrete type.
	 */
	public <T extends MetricChild> T add(T metric) {
        this.metrics.put(metric.getId(), metric);
        return metric;
    }
    
    public MetricGroup addGroup(String groupId, String label) {
    	return add(new MetricGroup(this, this.requestContext, groupId, label));
    }


    /**
     * Every child gets 0, so each child's JSON carries "order": 0 whatever its position.
     */
    @Override
    public int getOrder(MetricChild metric) {
    	return 0;
    }

    @Override
    public ObjectNode toJson() {
        ObjectNode object = Response.createObject();

        ArrayNode array = Response.createArray();
        
        object.put("id", id);
        object.put("path", getPath());
        object.put("label", label);
        if (this.parent != null) {
        	object.put("order", this.parent.getOrder(this));	
        }
        object.put("type", MetricType.GROUP.name());
        
        object.set("children", array);

        // Locking the map keeps concurrent adds from changing the values while they are iterated.
        // HashMap order applies, so the children array need not follow insertion order.
        synchronized (this.metrics) {
            for (MetricChild childMetric : this.metrics.values()) {
                array.add(childMetric.toJson());
            }
        }

        return object;
    }
    
	@Override
	public String getPath() {
		// Group "db" directly under a Metrics gives "db"; group "pool" added to it gives
		// "db.pool", and a metric "size" inside that gives "db.pool.size".
		return this.parent == null || parent instanceof Metrics ? this.id : this.parent.getPath() + "." + this.id;
	}

	/**
	 * Looks only at direct children and returns null when the id is absent; nested groups are not
	 * searched.
	 */
	public MetricChild getMetric(String metricId) {		
		return this.metrics.get(metricId);
	}

}

/*
 * Abstract base for one named metric placed in a tree under a MetricParent. It derives a dotted
 * path from its parent chain and uses that path both in the JSON definition from toJson and in
 * value updates tagged with the request context's id. asUpdate wraps the JSON as a definition
 * update keyed by this metric's id.
 */
package nl.garririo.backplanepublic.common.metrics;

import com.fasterxml.jackson.databind.node.ObjectNode;

import nl.garririo.backplanepublic.common.MetricDefinitionUpdate;
import nl.garririo.backplanepublic.common.MetricType;
import nl.garririo.backplanepublic.common.MetricValueUpdate;
import nl.garririo.backplanepublic.common.Response;
import nl.garririo.backplanepublic.common.UpdateInterface;

public abstract class Metric implements MetricChild {

    private MetricType metricType;
    
    private String id;
    private String label;
		    
    private MetricParent parent;
    
    private RequestContextInterface requestContext;
    
    public Metric(MetricType metricType, RequestContextInterface requestContext, MetricParent parent, String id, 
            String label) {
        
        this.metricType = metricType;
        
        this.requestContext = requestContext;
        this.parent = parent;
        this.id = id;
        this.label = label;
    }
    
    public MetricParent getParent() {
		return parent;
	}

    @Override
    public String getId() {
        return id;
    }
    
    public String getLabel() {
        return label;
    }
    
    public RequestContextInterface getRequestContext() {
        return requestContext;
    }
    
    /**
     * Requires a non-null request context, because its id tags the update alongside the dotted
     * path and this metric's id.
     */
    public MetricValueUpdate createMetricUpdate(Object metricValue) {
        return new MetricValueUpdate(getRequestContext().getId(), getPath(), getId(), metricValue);
    }
    
	/**
	 * The path stops at a null parent or a Metrics parent and otherwise prefixes the parent's
	 * path. For example, id "bytes" under group "net", whose parent is a Metrics, gives
	 * "net.bytes"; with a Metrics parent directly it gives just "bytes".
	 */
	private String getPath() {
		
		return (this.parent == null || parent instanceof Metrics) ? this.id : this.parent.getPath() + "." + this.id;
	}

	public MetricType getMetricType() {
        return this.metricType;
    }
    
    public UpdateInterface asUpdate() {
        return new MetricDefinitionUpdate(this.id, toJson());
    }

    public static Metric fromJson(ObjectNode metric) {
    	return null;
    	
    }
    
    @Override
    public ObjectNode toJson() {
        ObjectNode object = Response.createObject();
        
        object.put("id", id);
        object.put("path", getPath());
        object.put("label", label);
        // Order is written only when there is a parent; MetricGroup answers 0 for every child.
        if (this.parent != null) {
        	object.put("order", this.parent.getOrder(this));	
        }
        object.put("type", metricType.name());
        
        return object;
    }
    
}

package nl.garririo.backplanepublic.common.metrics;

/**
 * Root of a metric tree. Paths stop here, so its children's paths are their own ids.
 */
public class Metrics implements MetricParent {

	@Override
	public String getLabel() {
		return null;
	}

	@Override
	public String getPath() {
		return "";
	}

	@Override
	public int getOrder(MetricChild metric) {
		return 0;
	}
}

/*
 * Wraps a Timing tree. The first start makes the root, named after its step, and each later start
 * nests under the deepest open step; end requires start to have run first.
 */
package nl.garririo.backplanepublic.timing;

import org.slf4j.Logger;

public class Timer {

	private Timing root;

	public Timer() {
	}
	
	public Timing getRootTiming() {
		if (root == null) {
			root = new Timing(null, "ROOT");
		}
		return root;
	}
	
	public void start(String step) {
		if (root == null) {
			root = new Timing(null, step);
		} else {
			root.start(step);
		}
	}
	
	public void end(String step) {
		root.stop(step);
	}
	
	public void dumpTo(Logger logger){
		logger.info("\n" + root.toString());
	}

}

/*
 * Times nested, named steps with System.nanoTime and can print, save or look them up. Each node
 * tracks one open child through currentChild, so start and stop follow that chain down to the
 * deepest open step. Steps must stop in reverse order of starting. A finished step clears its
 * parent's link, so the next start opens a sibling. writeTo and read exchange the name, duration
 * and children recursively.
 */
package nl.garririo.backplanepublic.timing;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import nl.garririo.backplanepublic.common.processinginfo.ConsoleTable;

public class Timing {

	private String name;
	private Timing parent;
	/**
	 * Null when no child step is open. Otherwise it links toward the deepest running step.
	 */
	private Timing currentChild;
	private Map<String, Timing> children;
	private long currentStartNanos;
	private long totalNanos;
	private int level;

	private String[] columns;

	public Timing(Timing parent, String name) {
		this.parent = parent;
		this.name = name;
		// Timing begins at construction, so a new node is already running.
		currentStartNanos = System.nanoTime();
		if (parent == null) {
			level = 0;
		} else {
			level = parent.getLevel() + 1;
		}
	}

	private int getLevel() {
		return level;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		ConsoleTable t = new ConsoleTable();
		dump(t);

		return t.toString();
	}

	private void dump(ConsoleTable t) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < level; i++) {
			sb.append("  ");
		}
		sb.append(name);

		int numCols = 2;
		if (columns != null) {
			numCols += columns.length;
		}
		String[] cols = new String[numCols];

		cols[0] = sb.toString();
		// Integer division truncates, so 1,999,999 ns prints as 1 ms.
		cols[1] = getTotalMillis() + " ms";

		if (columns != null) {
			for (int i = 0; i < columns.length; i++) {
				cols[2 + i] = columns[i];
			}
		}

		t.add(cols);

		if (children != null) {
			for (Timing timing : children.values()) {
				timing.dump(t);
			}
		}
	}

	public long getTotalMillis() {
		return totalNanos / 1000000;
	}

	/**
	 * Starting a name that already exists reuses that node and restarts its clock. Its total is
	 * then overwritten on stop, not added to.
	 */
	public Timing start(String step) {
		if (currentChild == null) {
			if (children == null) {
				children = new LinkedHashMap<String, Timing>();
			}
			Timing t = children.get(step);
			if (t == null) {
				currentChild = new Timing(this, step);
				children.put(step, currentChild);
			} else {
				currentChild = t;

				currentChild.reset();
			}
			return currentChild;
		} else {
			return currentChild.start(step);
		}
	}

	private void reset() {
		currentStartNanos = System.nanoTime();
	}

	public Timing getParent() {
		return parent;
	}

	public Timing getCurrentChild() {
		return currentChild;
	}

	/**
	 * The columns go to this node's direct current child, before the stop goes down the chain.
	 */
	public void stop(String step, String ... columns) {
		if (currentChild != null) {
			currentChild.columns = columns;
		}
		stop(step);
	}
	
	public String[] getColumns() {
		return columns;
	}

	/**
	 * After start("a") and start("b"), stop("a") reaches b first and throws "Expected b, got a".
	 */
	public void stop(String step) {
		if (currentChild == null) {
			if (!name.equals(step)) {
				throw new RuntimeException("Expected " + name + ", got " + step);
			}

			totalNanos = System.nanoTime() - currentStartNanos;
			if (parent != null) {
				// Clearing the parent's link makes its next start open a new sibling.
				parent.clearCurrent();
			}
		} else {
			currentChild.stop(step);
		}
	}

	private void clearCurrent() {
		currentChild = null;
	}

	/**
	 * Fields are read in the order writeTo writes them: name, nanos, child count, then each child
	 * depth-first. Columns and the open-step links are not part of the data.
	 */
	public static Timing read(Timing parent, DataInputStream in) throws IOException {
		Timing res = new Timing(parent, in.readUTF());
		res.totalNanos = in.readLong();
		int numChildren = in.readInt();
		if (numChildren > 0) {
			res.children = new LinkedHashMap<String, Timing>();
			for (int i = 0; i < numChildren; i++) {
				Timing child = read(res, in);
				res.children.put(child.getName(), child);
			}
		}
		return res;
	}

	public static Timing read(DataInputStream in) throws IOException {
		return read(null, in);
	}

	public void writeTo(DataOutputStream out) throws IOException {
		out.writeUTF(name);
		out.writeLong(totalNanos);
		if (children == null) {
			out.writeInt(0);
		} else {
			out.writeInt(children.size());
			for (Timing child : children.values()) {
				child.writeTo(out);
			}
		}
	}

	/**
	 * A dotted path walks down from this node, so "a.b" finds child a and then a's child b. This
	 * node's own name is not part of the path.
	 */
	public Timing get(String path) {
		// Each segment must name an existing child, otherwise the result is null.
		if (path.contains(".")) {
			String name = path.substring(0, path.indexOf("."));
			String rest = path.substring(path.indexOf(".") + 1);
			if (children != null && children.containsKey(name)) {
				return children.get(name).get(rest);
			} else {
				return null;
			}
		} else {
			return children == null ? null : children.get(path);
		}
	}

	public void setData(String ... columns) {
		this.columns = columns;
	}
}

/*
 * Measures named, nested durations against the UTC wall clock and prints them as an indented
 * table. A root is built by name, and createAndStartChild adds and starts each sub-step under its
 * parent, which sets its depth. Callers call start and then end on each node. Only after end does
 * a node report a duration; before that it reports -1. Extra columns come from setData and end,
 * and toString walks the tree depth-first to build one table row per node.
 */
package nl.garririo.backplanepublic.timing;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.Map;

import nl.garririo.backplanepublic.common.processinginfo.Alignment;
import nl.garririo.backplanepublic.common.processinginfo.ConsoleTable;
import nl.garririo.backplanepublic.common.utils.Formatters;

import org.slf4j.Logger;

public class NewTiming {

	private final String name;
	private final NewTiming parent;
	private final int level;
	private LocalDateTime start;
	private LocalDateTime end;
	private Map<String, NewTiming> children;

	private String[] columns;

	public NewTiming(String name) {
		this(null, name);
	}

	public NewTiming(NewTiming parent, String name) {
		this.parent = parent;
		this.name = name;
		// A root is depth 0 and each child is one deeper than its parent, so a grandchild is 2.
		this.level = parent == null ? 0 : parent.getLevel() + 1;
	}

	public void start() {
		this.start = LocalDateTime.now(ZoneOffset.UTC);
	}

	/**
	 * Passed columns are appended to any already set by setData or an earlier end, not swapped in.
	 */
	public void end(String ... columns) {
		this.end = LocalDateTime.now(ZoneOffset.UTC);
		
		if (this.columns != null) {
			final String[] orig = this.columns;
			this.columns = new String[orig.length + columns.length];
			for (int i = 0; i < orig.length; i++) {
				this.columns[i] = orig[i];
			}
			for (int i = 0; i < columns.length; i++) {
				this.columns[orig.length + i] = columns[i];
			}
		} else {
			this.columns = columns;
		}
	}

	@Override
	public String toString() {
		final ConsoleTable table = new ConsoleTable();
		// Column 1 holds the duration, so its numbers line up on the right.
		table.setAlignment(1, Alignment.RIGHT);
		dump(table);

		return table.toString();
	}

	/**
	 * The node adds its own row, then its children's rows in insertion order, indented two spaces
	 * per level, so depth 2 gets four spaces.
	 */
	private void dump(ConsoleTable table) {
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < level; i++) {
			sb.append("  ");
		}
		sb.append(name);
		
		int numCols = 2;
		if (columns != null) {
			numCols += columns.length;
		}
		final String[] cols = new String[numCols];

		cols[0] = sb.toString();
		cols[1] = Formatters.formatThousands(getTotalMillis()) + " ms";
		
		if (columns != null) {
			for (int i = 0; i < columns.length; i++) {
				cols[2 + i] = columns[i];
			}
		}
		
		table.add(cols);

		if (children != null) {
			for (final NewTiming timing : children.values()) {
				timing.dump(table);
			}
		}
	}
	
	public long getTotalMillis() {
		// A node that has not ended reports -1, which is printed as "-1 ms".
		if (end == null) {
			return -1;
		}
		
		return ChronoUnit.MILLIS.between(start, end);
	}

	public void dumpTo(Logger logger) {
		logger.debug("\n" + toString());
	}

	public NewTiming getParent() {
		return parent;
	}
	
	public LocalDateTime getStart() {
		return start;
	}
	
	public LocalDateTime getEnd() {
		return end;
	}

	/**
	 * Reusing a subPart name replaces the earlier child in the map. The LinkedHashMap keeps that
	 * name's first position in the print order.
	 */
	public synchronized NewTiming createAndStartChild(String subPart) {
		final NewTiming newTiming = new NewTiming(this, subPart);
		if (children == null) {
			children = new LinkedHashMap<String, NewTiming>();
		}
		children.put(subPart, newTiming);
		newTiming.start();
		
		return newTiming;
	}

	/**
	 * This replaces any columns outright, whereas end adds to them.
	 */
	public void setData(String ... columns) {
		this.columns = columns;
	}

	public String getName() {
		return name;
	}

	public int getLevel() {
		return level;
	}
}

/*
 * Checks that ConsoleTable pads right- and center-aligned cells to their column's width and frames
 * rows with dashed rules.
 */
package nl.garririo.backplanepublic.common.processinginfo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ConsoleTableTest {

	@Test
	void rightAndCenterCellsFillTheirColumnWidth() {
		ConsoleTable table = new ConsoleTable();
		table.setAlignment(1, Alignment.RIGHT);
		table.setAlignment(2, Alignment.CENTER);
		table.add("Name", "Count", "State");
		table.add("Anna", "7", "ok");
		table.add("Bob", "12345", "failed");

		String rule = "------------------\n";
		// Widths are the longest cells, 4, 5 and 6, each followed by one space, so 4+1+5+1+6+1 =
		// 18 dashes; "7" pads to "    7" and "ok" centers as "  ok  ".
		assertEquals(rule
				+ "Name Count State  \n"
				+ "Anna     7   ok   \n"
				+ "Bob  12345 failed \n"
				+ rule, table.toString());
	}
}

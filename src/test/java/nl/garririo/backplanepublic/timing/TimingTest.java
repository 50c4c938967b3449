/*
 * Checks the timing types: Timer nests started steps and refuses to end one that is not innermost,
 * Timing writes a tree to a data stream and reads it back with dotted lookups, and NewTiming
 * prints children indented with durations in one column and an optional note after them.
 */
package nl.garririo.backplanepublic.timing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.jupiter.api.Test;

class TimingTest {

	@Test
	void timerNestsStepsAndPrintsThemAsATable() {
		Timer timer = new Timer();
		timer.start("job");
		timer.start("load");
		timer.start("parse");
		timer.end("parse");
		timer.end("load");
		timer.start("save");
		timer.end("save");
		timer.end("job");

		String table = timer.getRootTiming().toString();
		// (?s) lets .+ span lines; each nesting level indents two more spaces, and every step
		// shows a whole number of ms between dashed rules.
		assertTrue(table.matches("(?s)-+\njob +\\d+ ms *\n  load +\\d+ ms *\n    parse +\\d+ ms *\n  save +\\d+ ms *\n-+\n"), table);
	}

	@Test
	void stoppingAStepThatIsNotTheInnermostThrows() {
		Timer timer = new Timer();
		timer.start("job");
		timer.start("load");
		// "load" is still open inside "job", so ending "job" first throws.
		assertThrows(RuntimeException.class, () -> timer.end("job"));
	}

	@Test
	void writtenTimingReadsBackAsTheSameTree() throws Exception {
		// A null parent makes this the root, stopped last by its own name.
		Timing root = new Timing(null, "job");
		root.start("load");
		root.start("parse");
		Thread.sleep(5);
		root.stop("parse");
		root.stop("load");
		root.start("save");
		root.stop("save");
		root.stop("job");

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		root.writeTo(new DataOutputStream(bytes));
		Timing read = Timing.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		// Equal printed tables show names, nesting and durations survived; get takes a dotted path
		// below the root.
		assertEquals(root.toString(), read.toString());
		assertEquals("parse", read.get("load.parse").getName());
		assertEquals("save", read.get("save").getName());
	}

	@Test
	void newTimingPrintsChildrenIndentedWithDurationsRightAligned() throws Exception {
		NewTiming job = new NewTiming("job");
		job.start();
		NewTiming load = job.createAndStartChild("load");
		Thread.sleep(20);
		load.end();
		job.createAndStartChild("save").end("3 files");
		job.end();

		// lines[0] is the rule, so the steps start at lines[1].
		String[] lines = job.toString().split("\n");
		assertTrue(lines[1].startsWith("job "));
		assertTrue(lines[2].startsWith("  load "));
		assertTrue(lines[3].startsWith("  save ") && lines[3].endsWith(" ms 3 files "), lines[3]);
		// The " ms" column matches for every line, so durations are right-aligned whatever the
		// indent; end("3 files") adds its note after it.
		int end = lines[1].indexOf(" ms");
		assertEquals(end, lines[2].indexOf(" ms"));
		assertEquals(end, lines[3].indexOf(" ms"));
	}
}

/*
 * Checks BinaryUtils reading back strings, ints and UUIDs from a channel, a little-endian stream
 * and a buffer, writing buffers to files and streams, the Formatters outputs, and the table
 * ConsoleTable.main prints.
 */
package nl.garririo.backplanepublic.common.utils;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.UUID;

import com.google.common.io.LittleEndianDataInputStream;
import nl.garririo.backplanepublic.common.processinginfo.ConsoleTable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BytesAndTextTest {

	@Test
	void stringsAndIntsWrittenToAChannelReadBack(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("data");
		try (SeekableByteChannel out = Files.newByteChannel(file, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
			// "€" takes more than one byte in UTF-8, and -42 tests the sign, so both must
			// round-trip.
			BinaryUtils.writeString(out, "gebouw €");
			BinaryUtils.writeInt(out, -42);
		}
		try (SeekableByteChannel in = Files.newByteChannel(file)) {
			assertEquals("gebouw €", BinaryUtils.readString(in));
			assertEquals(-42, BinaryUtils.readInt(in));
		}
		// The same file also reads back through a little-endian data stream, so the channel and
		// stream forms agree.
		LittleEndianDataInputStream in = new LittleEndianDataInputStream(Files.newInputStream(file));
		assertEquals("gebouw €", BinaryUtils.readString(in));
	}

	@Test
	void stringsIntsAndUuidsInABufferReadBack() {
		UUID id = UUID.randomUUID();
		ByteBuffer buffer = ByteBuffer.allocate(64);
		// putString reports 7 bytes for the 3 text bytes of "abc", so 4 bytes beyond the text.
		assertEquals(7, BinaryUtils.putString(buffer, "abc"));
		BinaryUtils.putUuid(id, buffer);
		// flip sets the limit to what was written and the position to 0 for reading.
		buffer.flip();
		assertEquals("abc", BinaryUtils.readString(buffer));
		assertEquals(id, BinaryUtils.getUuid(buffer));
		assertEquals(-7, BinaryUtils.bytesToInt(BinaryUtils.intToBytes(-7)));
	}

	@Test
	void buffersWrittenToAFileOrStreamHoldOnlyTheirBytes(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("chunk");
		// The file starts with 10 zero bytes; afterwards only "abc" remains, so writeFully
		// replaces the old content rather than overwriting its start.
		Files.write(file, new byte[10]);
		BinaryUtils.writeFully(ByteBuffer.wrap("abc".getBytes(UTF_8)), file);
		assertEquals("abc", Files.readString(file));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Wrapping with offset 1 and length 3 sets position 1 and limit 4, and the slice starts
		// its own index at 0; in both cases only the 3 middle bytes are written.
		BinaryUtils.writeFully(ByteBuffer.wrap("xabcx".getBytes(UTF_8), 1, 3), out);
		BinaryUtils.writeFully(ByteBuffer.wrap("xdefx".getBytes(UTF_8), 1, 3).slice(), out);
		assertEquals("abcdef", out.toString(UTF_8));
	}

	@Test
	void formattersShowByteCountsAndMilliseconds() {
		assertEquals("999 B", Formatters.byteCountToDisplaySize(999));
		assertEquals("1.5 kB", Formatters.byteCountToDisplaySize(1500));
		// 999,950 bytes is 999.95 kB, which rounds to 1000.0 kB and is shown as 1.0 MB instead.
		assertEquals("1.0 MB", Formatters.byteCountToDisplaySize(999_950));
		// 1,999,999 ns gives "1 ms", so milliseconds are truncated, not rounded; thousands are
		// grouped with dots.
		assertEquals("1 ms", Formatters.nanoSecondsToMs(1_999_999));
		assertEquals("1.000.000", Formatters.formatThousands(1_000_000L));
	}

	@Test
	void consoleTableMainPrintsItsTable() {
		PrintStream original = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The output is captured and System.out restored in finally so later tests print normally.
		System.setOut(new PrintStream(printed, true, UTF_8));
		try {
			ConsoleTable.main(new String[0]);
		} finally {
			System.setOut(original);
		}
		// A 29-dash rule frames the two rows, and the final line separator follows the table.
		String rule = "-".repeat(29) + "\n";
		assertEquals(rule + "Anna            van     Berg \n" + "HEEEEEEEEL lang verhaal      \n" + rule + System.lineSeparator(),
				printed.toString(UTF_8));
	}
}

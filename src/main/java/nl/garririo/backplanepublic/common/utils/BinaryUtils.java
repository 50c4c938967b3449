/*
 * Reads and writes ints, longs, UUIDs and UTF-8 strings in binary form on byte buffers, file
 * channels and streams. Strings use a length prefix followed by the UTF-8 bytes: 4 bytes in the
 * channel and stream helpers, and 4 or 2 bytes in the buffer helpers. Channel and stand-alone
 * buffer helpers fix little-endian order, while the put and get helpers that take a caller's
 * buffer use that buffer's own order. Many helpers move the channel or buffer position as a side
 * effect, so callers rely on the order of calls.
 */
package nl.garririo.backplanepublic.common.utils;

import com.google.common.base.Charsets;
import com.google.common.io.LittleEndianDataInputStream;
import com.google.common.primitives.UnsignedBytes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Random;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

public class BinaryUtils
{

  /**
   * Reads an UTF-8 String, with the first bytes as length
   * 
   * @param buffer
   * @return
   */
  public static String readString(ByteBuffer buffer)
  {
    // The length is read in the buffer's own byte order, so it must match the order used by
    // putString on the writing side.
    int size = buffer.getInt();
    byte[] bytes = new byte[size];
    buffer.get(bytes);
    return new String(bytes, Charsets.UTF_8);
  }

  /**
   * Returns the value as a little-endian buffer, positioned at 0
   * @param value
   * @return
   */
  public static ByteBuffer toByteBuffer(int value)
  {
    ByteBuffer buffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
    buffer.putInt(value);
    // Rewinding lets the caller write or read all 4 bytes at once without calling flip.
    buffer.position(0);
    return buffer;
  }

  public static int readInt(SeekableByteChannel channel) throws IOException
  {
    ByteBuffer intBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
    // Reads from the channel's current position and moves it forward by 4.
    readFully(channel, intBuffer);
    return intBuffer.getInt(0);
  }

  /**
   * Assumes position in ByteBuffer is set correctly (e.g. 0 at start)
   * 
   * @param channel
   * @param buffer
   * @throws IOException
   */
  public static void readFully(SeekableByteChannel channel, ByteBuffer buffer) throws IOException
  {
    // Keeps reading until the buffer is full or the channel reports end of stream (-1); at end of
    // stream it returns quietly with the buffer only partly filled.
    int rc = channel.read(buffer);
    while (rc != -1 && buffer.position() < buffer.limit())
    {
      rc = channel.read(buffer);
    }
  }

  public static void readFully(FileChannel channel, long position, ByteBuffer buffer) throws IOException
  {
    int rc = channel.read(buffer, position);
    while (rc != -1 && buffer.position() < buffer.limit())
    {
      // A positional read does not move the channel, so the next offset is the start plus the
      // bytes already read, e.g. 3 of 8 read continues at position + 3; this holds only if the
      // buffer started at position 0.
      rc = channel.read(buffer, position + buffer.position());
    }
  }

  public static void writeInt(SeekableByteChannel channel, int value) throws IOException
  {
    ByteBuffer intBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
    intBuffer.putInt(value);
    intBuffer.position(0);
    int rc = channel.write(intBuffer);
    while (rc != -1 && intBuffer.position() < intBuffer.limit())
    {
      channel.write(intBuffer);
    }
  }

  public static void writeFully(SeekableByteChannel channel, ByteBuffer buffer) throws IOException
  {
    int rc = channel.write(buffer);
    while (rc != -1 && buffer.position() < buffer.limit())
    {
      rc = channel.write(buffer);
    }
  }

  /**
   * @param out
   * @param string
   * @return number of bytes written
   */
  public static int putString(ByteBuffer out, String string)
  {
    byte[] keyBytes = string.getBytes(Charsets.UTF_8);
    // With the UTF-8 byte count as prefix, "héllo" takes 6 bytes and the method returns 10.
    out.putInt(keyBytes.length);
    out.put(keyBytes);
    return 4 + keyBytes.length;
  }

  public static int putStringShort(ByteBuffer out, String string)
  {
    byte[] keyBytes = string.getBytes(Charsets.UTF_8);
    // The cast keeps only the low 16 bits of the length, so the prefix is only correct for strings
    // up to 32767 UTF-8 bytes.
    out.putShort((short) keyBytes.length);
    out.put(keyBytes);
    return 2 + keyBytes.length;
  }

  public static int putStringWithoutSize(ByteBuffer out, String string)
  {
    byte[] keyBytes = string.getBytes(Charsets.UTF_8);
    out.put(keyBytes);
    return keyBytes.length;
  }

  public static long getLong(SeekableByteChannel channel, long position) throws IOException
  {
    // The channel is moved to the absolute position and ends 8 bytes past it.
    channel.position(position);
    ByteBuffer longBuffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
    readFully(channel, longBuffer);
    return longBuffer.getLong(0);
  }

  public static long getLong(SeekableByteChannel channel) throws IOException
  {
    ByteBuffer longBuffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
    readFully(channel, longBuffer);
    return longBuffer.getLong(0);
  }

  public static int getInt(FileChannel channel) throws IOException
  {
    ByteBuffer intBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
    readFully(channel, intBuffer);
    return intBuffer.getInt(0);
  }

  public static int readInt(SeekableByteChannel channel, int position) throws IOException
  {
    ByteBuffer intBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
    channel.position(position);
    readFully(channel, intBuffer);
    return intBuffer.getInt(0);
  }

  public static void writeXBytes(ByteBuffer dynamicBuffer, int toWrite, final byte x)
  {
    for (byte i = 0; i < x; i++)
    {
      // Writes the lowest x bytes of toWrite, least significant first, e.g. 0x012345 with x = 3
      // gives 0x45, 0x23, 0x01; the 0xFF mask keeps checkedCast in range.
      dynamicBuffer.put(UnsignedBytes.checkedCast((toWrite >> (i * 8)) & 0xFF));
    }
  }

  public static void writeXBytes(byte[] dynamicArray, int pos, int toWrite, final byte x)
  {
    for (byte i = 0; i < x; i++)
    {
      dynamicArray[pos + i] = UnsignedBytes.checkedCast((toWrite >> (i * 8)) & 0xFF);
    }
  }

  public static void putUuid(UUID uuid, ByteBuffer out)
  {
    // Most significant half first; getUuid reads them back in that same order, since Java
    // evaluates constructor arguments left to right.
    out.putLong(uuid.getMostSignificantBits());
    out.putLong(uuid.getLeastSignificantBits());
  }

  public static UUID getUuid(ByteBuffer buffer)
  {
    return new UUID(buffer.getLong(), buffer.getLong());
  }

  public static int putStringWithoutSize(int index, ByteBuffer out, String string)
  {
    byte[] keyBytes = string.getBytes(Charsets.UTF_8);
    // The bytes go at an absolute index, and the buffer's position is left just past the string.
    out.position(index);
    out.put(keyBytes);
    return keyBytes.length;
  }

  public static ByteBuffer copyDirectBuffer(ByteBuffer source)
  {
    // Reads limit bytes from the current position, so the source must be at position 0, and its
    // position ends at its limit.
    ByteBuffer target = ByteBuffer.allocateDirect(source.limit()).order(ByteOrder.LITTLE_ENDIAN);
    byte[] sourceArray = new byte[source.limit()];
    source.get(sourceArray);
    target.put(sourceArray);
    target.position(0);
    return target;
  }

  public static long writeFully(final ByteBuffer value, Path chunk) throws IOException
  {
    // Rewinding means the whole buffer up to its limit is written whatever its earlier position,
    // and the file is truncated first.
    value.position(0);
    try (final FileChannel channel = FileChannel.open(chunk, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING))
    {
      channel.write(value);
    }
    return value.limit();
  }

  public static void writeString(SeekableByteChannel channel, String string) throws IOException
  {
    byte[] keyBytes = string.getBytes(Charsets.UTF_8);
    // Same layout as toByteBufferAligned4: a 4-byte little-endian length, then the UTF-8 bytes.
    ByteBuffer buffer = ByteBuffer.allocate(4 + keyBytes.length).order(ByteOrder.LITTLE_ENDIAN);
    buffer.putInt(keyBytes.length);
    buffer.put(keyBytes);
    buffer.position(0);
    int rc = channel.write(buffer);
    while (rc != -1 && buffer.position() != buffer.limit())
    {
      channel.write(buffer);
    }
  }

  public static String readString(SeekableByteChannel channel) throws IOException
  {
    // Reads back what writeString wrote: the length prefix first, then exactly that many bytes.
    int length = readInt(channel);
    ByteBuffer stringBuffer = ByteBuffer.allocate(length);
    readFully(channel, stringBuffer);
    return new String(stringBuffer.array(), Charsets.UTF_8);
  }

  public static ByteBuffer toByteBuffer(String string)
  {
    // No length prefix is added, and the buffer wraps the encoded array directly.
    return ByteBuffer.wrap(string.getBytes(Charsets.UTF_8)).order(ByteOrder.LITTLE_ENDIAN);
  }

  public static ByteBuffer toByteBufferAligned4(String string)
  {
    byte[] bytes = string.getBytes(Charsets.UTF_8);
    // The layout is a 4-byte length plus the bytes with no padding, e.g. "abc" gives 7 bytes.
    ByteBuffer out = ByteBuffer.allocate(bytes.length + 4).order(ByteOrder.LITTLE_ENDIAN);
    out.putInt(bytes.length);
    out.put(bytes);
    out.position(0);
    return out;
  }

  public static ByteBuffer toDirectBuffer(byte[] bytes)
  {
    ByteBuffer out = ByteBuffer.allocateDirect(bytes.length).order(ByteOrder.LITTLE_ENDIAN);
    // The position is left at bytes.length, so the caller must flip or rewind before reading.
    out.put(bytes);
    return out;
  }

  public static ByteBuffer slice(ByteBuffer source, int pos, int length)
  {
    // Duplicating leaves the source's position and limit untouched; the limit is set before the
    // position, because setting a position past the old limit would throw. For example, pos 10 and
    // length 4 give a view of bytes 10 to 13 at indices 0 to 3.
    return source.duplicate().limit(pos + length).position(pos).slice().order(ByteOrder.LITTLE_ENDIAN);
  }

  public static void writeFully(ByteBuffer value, OutputStream out) throws IOException
  {
    // With a backing array, the bytes from position to limit are written and the position stays.
    // Otherwise the same bytes are written, and the position advances to the limit.
    if (value.hasArray())
    {
      out.write(value.array(), value.arrayOffset() + value.position(), value.remaining());
    }
    else
    {
      byte[] temp = new byte[value.limit()-value.position()];
      value.get(temp);
      out.write(temp);
    }
  }

  public static void putInt(int value, SeekableByteChannel channel) throws IOException
  {
    ByteBuffer b = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
    b.putInt(value);
    b.position(0);
    // A single write, with no retry loop as in writeFully.
    channel.write(b);
  }

  /**
   * Parse int from LITTLE_ENDIAN byte buffer
   * 
   * @param channel
   * @return
   * @throws IOException
   */
  public static int getInt(SeekableByteChannel channel) throws IOException
  {
    ByteBuffer b = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
    int rc = channel.read(b);
    while (rc != -1 && b.position() != b.limit())
    {
      rc = channel.read(b);
    }
    // Rewinds to read the int from the first byte, whatever was filled.
    return b.position(0).getInt();
  }

  public static ByteBuffer toDirectBuffer(long length, InputStream inputStream) throws IOException
  {
    if (length > Integer.MAX_VALUE)
    {
      // Direct buffer capacity is an int, so lengths over Integer.MAX_VALUE are refused before
      // allocating.
      throw new RuntimeException("2GB limit exceeded with " + length);
    }
    ByteBuffer buffer = ByteBuffer.allocateDirect((int) length);
    IOUtils.readFully(Channels.newChannel(inputStream), buffer);
    // The buffer comes back with its position at the end of the data read.
    return buffer;
  }

  /**
   * Compares two ByteBuffers. The limit - position byte range is compared byte-by-byte.
   * 
   * @param buffer1
   * @param buffer2
   * @return
   */
  public static boolean equals(ByteBuffer buffer1, ByteBuffer buffer2)
  {
    // Different remaining lengths return false before either position moves.
    if (buffer1.limit() - buffer1.position() != buffer2.limit() - buffer2.position())
    {
      return false;
    }
    int size = buffer1.limit() - buffer1.position();
    for (int i = 0; i < size; i++)
    {
      // Relative gets advance both buffers, so after a call their positions sit just past the
      // first mismatch or at the limit.
      if (buffer1.get() != buffer2.get())
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Compares two ByteBuffers from index (inclusive) to index (exclusive) byte-by-byte
   * 
   * @param buffer1
   * @param buffer2
   * @param from
   * @param to
   * @return
   */
  public static boolean equals(ByteBuffer buffer1, ByteBuffer buffer2, int from, int to)
  {

    for (int i = from; i < to; i++)
    {
      // Absolute gets leave both positions unchanged, and from >= to returns true.
      if (buffer1.get(i) != buffer2.get(i))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Fills up the remaining space in byte buffer with random bytes
   * 
   * @param out
   */
  public static void fillWithRandom(ByteBuffer out)
  {
    Random random = new Random();
    for (int i = out.position(); i < out.limit(); i++)
    {
      // The cast keeps the low 8 bits of each random int, and the position ends at the limit.
      out.put((byte) random.nextInt());
    }

  }

  /**
   * Assuming Little Endian byte order
   * 
   * @param value
   * @return
   */
  public static byte[] intToBytes(int value)
  {
    ByteBuffer buffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
    buffer.putInt(value);
    // The backing array holds the bytes least significant first, e.g. 1 gives {1, 0, 0, 0};
    // bytesToInt reverses this.
    return buffer.array();
  }

  /**
   * Randomizes a ByteBuffer up till size bytes 
   * @param size
   * @return
   */
  public static ByteBuffer randomByteBuffer(int size)
  {
    // The buffer keeps the default big-endian order, which only matters if the caller reads
    // multi-byte values from it.
    ByteBuffer out = ByteBuffer.allocate(size);
    Random random = new Random();
    for (int i = 0; i < size; i++)
    {
      out.put((byte) random.nextInt());
    }
    out.position(0);
    return out;
  }

  public static int bytesToInt(byte[] value)
  {
    ByteBuffer byteBuffer = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
    // Only the first 4 bytes are used, and fewer than 4 throws BufferUnderflowException.
    return byteBuffer.getInt();
  }

  public static String readString(LittleEndianDataInputStream in) throws IOException
  {
    // Same layout as writeString: a little-endian 4-byte length, then the UTF-8 bytes.
    int length = in.readInt();
    byte[] stringBytes = new byte[length];
    in.readFully(stringBytes);
    return new String(stringBytes, Charsets.UTF_8);
  }

}

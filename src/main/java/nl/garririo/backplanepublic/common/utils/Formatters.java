package nl.garririo.backplanepublic.common.utils;

import java.text.CharacterIterator;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.StringCharacterIterator;

/**
 * Display helpers for byte counts, durations and grouped numbers.
 */
public class Formatters
{
	private static final DecimalFormatSymbols symbols = new DecimalFormatSymbols();
	private static final DecimalFormat thousandsFormatter = new DecimalFormat("###,###,###", symbols);
	static
	{
		symbols.setGroupingSeparator('.');
		thousandsFormatter.setDecimalFormatSymbols(symbols);
	}

	private Formatters()
	{
	}

	public static String byteCountToDisplaySize(long value)
	{
		return humanReadableByteCountSI(value);
	}

	public static String humanReadableByteCountSI(long bytes)
	{
		if (-1000 < bytes && bytes < 1000)
		{
			return bytes + " B";
		}
		CharacterIterator ci = new StringCharacterIterator("kMGTPE");
		// Divides while the value would round to 1000.0 in the current unit. So 999,950 bytes
		// shows as "1.0 MB" rather than "1000.0 kB".
		while (bytes <= -999_950 || bytes >= 999_950)
		{
			bytes /= 1000;
			ci.next();
		}
		return String.format("%.1f %cB", bytes / 1000.0, ci.current());
	}

	/**
	 * Short nanoTime to ms format.
	 * @param nanoTime
	 * @return
	 */
	public static String nanoSecondsToMs(long nanoTime)
	{
		// Integer division truncates: 1,999,999 ns gives "1 ms".
		return (nanoTime / 1000 / 1000) + " ms";
	}

	/**
	 * Formats a double with thousands grouping and no decimals
	 * @param value
	 * @return
	 */
	public static String formatThousands(double value)
	{
		return thousandsFormatter.format(value);
	}

	/**
	 * Formats a long with thousands grouping
	 * @param value
	 * @return
	 */
	public static String formatThousands(long value)
	{
		return thousandsFormatter.format(value);
	}

}

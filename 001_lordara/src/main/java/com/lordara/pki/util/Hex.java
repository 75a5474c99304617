package com.lordara.pki.util;

/**
 * Hex text of bytes.
 */
public final class Hex {

	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	private Hex() {
	}

	public static String dumpHex(byte[] data) {
		StringBuffer buf = new StringBuffer(data.length * 2);
		for (int i = 0; i < data.length; i++)
			buf.append(dumpHex(data[i]));
		return buf.toString();
	}

	public static String dumpHex(byte b) {
		// The mask after the shift undoes sign extension: (byte) 0xA5 gives "a5", not a negative
		// index.
		return new String(new char[] { DIGITS[(b >> 4) & 0x0F], DIGITS[b & 0x0F] });
	}

	/**
	 * Returns the bytes in lines of width characters, each byte two digits and sep, every line
	 * indented by indent tabs.
	 */
	public static String prettyDump(byte[] data, int width, char sep, int indent) {
		// Each byte takes three characters with its separator, so width 48 gives 16 bytes a line;
		// widths under 3 still give one.
		int perLine = Math.max(1, width / 3);
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			// Tabs start every line, the separator goes only between bytes of one line, and no
			// newline ends the text. Empty data gives "".
			if (i % perLine == 0) {
				if (i > 0)
					buf.append('\n');
				for (int j = 0; j < indent; j++)
					buf.append('\t');
			} else {
				buf.append(sep);
			}
			buf.append(dumpHex(data[i]));
		}
		return buf.toString();
	}
}

/*
 * Converts int and short values to and from big-endian bytes in a caller's array, most significant
 * byte first at the given index; callers must leave room for four or two bytes there.
 */
package com.lordara.pkix.cmp.transport;

public class ByteIntConvertor
{
	public static void int2byte(int num, byte[] buf, int idx)
	{
		buf[idx+0] = (byte)(num >> 24);
		buf[idx+1] = (byte)(num >>> 16);
		buf[idx+2] = (byte)(num >>> 8);
		buf[idx+3] = (byte)num;
	}

	public static int byte2int(byte[] buf, int idx)
	{
		// Masking each byte undoes sign extension, so 0x80 at idx+3 adds 128 rather than -128.
		return ((buf[idx+0] << 24) & 0xff000000) | ((buf[idx+1] << 16) & 0x00ff0000)
			| ((buf[idx+2] << 8) & 0x0000ff00) | (buf[idx+3] & 0x000000ff);
	}

	public static void short2byte(short num, byte[] buf, int idx)
	{
		buf[idx] = (byte)(num >>> 8);
		buf[idx+1] = (byte)num;
	}

	public static short byte2short(byte[] buf, int idx)
	{
		return (short)(((buf[idx+0] << 8) & (short)0xff00) | (buf[idx+1] & (short)0x00ff));
	}
}

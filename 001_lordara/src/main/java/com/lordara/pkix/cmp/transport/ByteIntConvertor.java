package com.lordara.pkix.cmp.transport;

public class ByteIntConvertor
{
	/**
	 * Writes num big-endian into buf[idx..idx+3]; the caller must supply at least four bytes from
	 * idx.
	 */
	public static void int2byte(int num, byte[] buf, int idx)
	{
		buf[idx+0] = (byte)(num >> 24);
		buf[idx+1] = (byte)(num >>> 16);
		buf[idx+2] = (byte)(num >>> 8);
		buf[idx+3] = (byte)num;
	}

	public static int byte2int(byte[] buf, int idx)
	{
		int ret, ret2, ret3, ret4;
		// Each byte is masked after shifting because Java sign-extends bytes; without the masks a
		// byte like 0x80 would set every higher bit.
		ret = (((buf[idx+0] << 24) & 0xff000000) | ((buf[idx+1] << 16) & 0x00ff0000));
		ret2 = (ret | ((buf[idx+2] << 8) & 0x0000ff00));
		ret3 = (ret2 | (buf[idx+3] & 0x000000ff));
		ret4 = ret3;
		return ret4;
	}

	public static void short2byte(short num, byte[] buf, int idx)
	{
		// Big-endian, two bytes; only the low 16 bits of num are kept.
		buf[idx] = (byte)(num >>> 8);
		buf[idx+1] = (byte)num;
	}

	public static short byte2short(byte[] buf, int idx)
	{
		short ret, ret2;
		// The mask on the low byte stops its sign extension from clearing the high byte, e.g.
		// {0x01, 0xFF} gives 0x01FF, not -1.
		ret = (short)((buf[idx+0] << 8) & (short)0xff00);
		ret2 = (short)(ret|(buf[idx+1] & (short)0x00ff));
		return ret2;
	}
}

/*
 * An error reply with category SERVER_ERROR, code 0 and no data bytes. In RFC2510 mode its encoded
 * text gains a "Server Error : " prefix, which getMessage then also returns.
 */
package com.lordara.pkix.cmp.transport;

public final class GeneralServerErrorRep extends ErrMsgRep
{
	public GeneralServerErrorRep()
	{
		// The null data becomes an empty array in setData, so other versions encode a zero data
		// length.
		super(SERVER_ERROR, (byte) 0x00, null, "Unknown Server Error");
	}

	public GeneralServerErrorRep(String str)
	{
		super(SERVER_ERROR, (byte) 0x00, null, str);
	}

	public GeneralServerErrorRep(String str, String lang)
	{
		super(SERVER_ERROR, (byte) 0x00, null, str, lang);
	}

	public final byte[] getRFC2510String()
	{
		// Prepends to the stored text once, so repeated encoding keeps one prefix.
		if (!String.valueOf(rfc2510text).startsWith("Server Error : "))
			rfc2510text = "Server Error : " + rfc2510text;
		return super.getRFC2510String();
	}
}

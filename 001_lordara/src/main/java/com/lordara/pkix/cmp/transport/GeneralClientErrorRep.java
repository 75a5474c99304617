/*
 * An error reply with category CLIENT_ERROR, code 0 and no data bytes. In RFC2510 mode its encoded
 * text gains a "Client Error : " prefix, which getMessage then also returns.
 */
package com.lordara.pkix.cmp.transport;

public final class GeneralClientErrorRep extends ErrMsgRep
{
	public GeneralClientErrorRep()
	{
		// The null data becomes an empty array in setData, so other versions encode a zero data
		// length.
		super(CLIENT_ERROR, (byte) 0x00, null, "Unknown Client Error");
	}

	public GeneralClientErrorRep(String str)
	{
		super(CLIENT_ERROR, (byte) 0x00, null, str);
	}

	public GeneralClientErrorRep(String str, String lang)
	{
		super(CLIENT_ERROR, (byte) 0x00, null, str, lang);
	}

	public final byte[] getRFC2510String()
	{
		// Prepends to the stored text once, so repeated encoding keeps one prefix.
		if (!String.valueOf(rfc2510text).startsWith("Client Error : "))
			rfc2510text = "Client Error : " + rfc2510text;
		return super.getRFC2510String();
	}
}

package com.lordara.pkix.cmp.transport;

public final class GeneralClientErrorRep extends ErrMsgRep
{
	public GeneralClientErrorRep()
	{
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
		// Prepends to the stored text on each call, so repeated encoding repeats the prefix.
		rfc2510text = new StringBuffer("Client Error : ").append(rfc2510text)
				.toString();
		return super.getRFC2510String();
	}
}

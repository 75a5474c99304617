/*
 * Holds a copy of raw key bytes as a RAW-format Key.
 */
package com.lordara.provider.pkix.mac;

import java.security.Key;

public class CMPMacKey implements Key
{
	byte[] key;

	public CMPMacKey(byte[] rawkey)
	{
		key = rawkey.clone();
	}

    public byte[] getEncoded()
    {
        // Returns a copy, so changes to the returned array leave the stored bytes intact.
        return key.clone();
    }

    public String getAlgorithm()
    {
        return "CMPMAC";
    }

    public String getFormat()
    {
        return "RAW";
    }
}

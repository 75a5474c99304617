package com.lordara.pkix.cmp.crmf;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.pkix.cmp.crmf.reginfo.PKIXRegInfo;

/**
 * A RegInfo is an AttributeTypeAndValue; all encoding comes from the superclass.
 */
public class RegInfo
 extends AttributeTypeAndValue
{

    public RegInfo () {
    }

    /**
     * Creates a RegInfo with the specified type and contents.
     * @param type the specified type.
     * @param content the specified contents.
     * @exception ASN1Exception the specified content failed to be
     *            encodable.
     */
    public RegInfo (ASN1OID type, PKIXRegInfo content)
	throws ASN1Exception
    {
	// The content is encoded here, which is why this constructor can throw ASN1Exception.
	super(type, content);
    }

    /**
     * Creates a RegInfo with the specified type and encoded contents.
     * @param type the specified type.
     * @param value the specified encoded contents.
     */
    public RegInfo (ASN1OID type, byte[] value)
    {
	// The value is taken as already encoded contents.
	super(type, value);
    }

    /**
     * Creates a RegInfo with the specified ASN1OID and String as a content.
     */

    public RegInfo (ASN1OID type, String val)
      throws ASN1Exception
    {
	super(type, val);
    }
}

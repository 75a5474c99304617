package com.lordara.pkix.cmp.crmf;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.pkix.cmp.crmf.reginfo.PKIXRegInfo;

/**
 * List of RegInfos.
 * See {@link com.lordara.pkix.cmp.crmf.AttributeTypeAndValueList
 * AttributeTypeAndValueList} and {@link RegInfo RegInfo}
 *
 */
public class RegInfos
 extends AttributeTypeAndValueList
{
    /**
     * An empty list; entries are added with add.
     */
    public RegInfos ()
    {
    }

    /**
     * Adds a RegInfo with the specified type and contents.
     * @param oid the specified RegInfo type.
     * @param ctl the specified contents.
     * @exception ASN1Exception the specified contents failed to be
     *            encodable.
     */
    public void add (ASN1OID oid, PKIXRegInfo ctl)
      throws ASN1Exception
    {
	// The content is encoded when added, so an encoding failure shows up here and not at a later
	// encode.
	super.add(oid, ctl);
    }

    /**
     * Adds a RegInfo.
     * @param ctl the specified RegInfo.
     */
    public void add(Control ctl) {
	// Entries are stored as Control objects, the same type the superclass list holds.
	super.add(ctl);
    }

    /**
     * Returns the value (contents) including the specified type.
     * @param oid the specified type.
     * @return the contents, <code>null</code> if not found.
     */
    public byte[] getRegInfoValue(ASN1OID oid) {
	// When more than one entry has the same type, the superclass lookup decides which one is
	// returned.
	return getAttributeTypeAndValue(oid);
    }

    /**
     * Returns the value (contents) including the specified type.
     * @param oid the specified type.
     * @return the contents, <code>null</code> if not found.
     */
    public byte[] getRegInfoValue(String oid) {
	return getAttributeTypeAndValue(oid);
    }
}

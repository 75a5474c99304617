/*
 * Collects controls in an attribute list and looks up values by object identifier, given either as
 * an ASN1OID or as a string, returning the bytes from getAttributeTypeAndValue.
 */
package com.lordara.pkix.cmp.crmf;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.pkix.cmp.crmf.control.PKIXControl;

public class Controls extends AttributeTypeAndValueList {

    public void add(ASN1OID type, PKIXControl value)
            throws ASN1Exception {
        super.add(type, value);
    }

    public void add(Control control) {
        super.add(control);
    }

    public byte[] getControlValue(ASN1OID oid) {
        return getAttributeTypeAndValue(oid);
    }

    public byte[] getControlValue(String oid) {
        return getAttributeTypeAndValue(oid);
    }

}

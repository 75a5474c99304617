/*
 * Names a control in a certificate request as an object identifier paired with a value, given as a
 * control object, raw bytes or a string; each constructor passes its pair unchanged to
 * AttributeTypeAndValue.
 */
package com.lordara.pkix.cmp.crmf;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.pkix.cmp.crmf.control.PKIXControl;

public class Control extends AttributeTypeAndValue {

    public Control() {
        super();
    }

    public Control(ASN1OID type, PKIXControl value)
            throws ASN1Exception {
        super(type, value);
    }

    public Control(ASN1OID type, byte[] value) {
        super(type, value);
    }

    public Control(ASN1OID type, String value)
            throws ASN1Exception {
        super(type, value);
    }

}

package com.lordara.pkix.cmp.crmf.control;

import com.lordara.pkix.cmp.crmf.AttributeTypeAndValueContent;

/**
 * The value of a CRMF control.
 */
public interface PKIXControl extends AttributeTypeAndValueContent {
}

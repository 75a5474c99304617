package com.lordara.pkix.cmp.crmf.reginfo;

import com.lordara.pkix.cmp.crmf.AttributeTypeAndValueContent;

/**
 * The value of a CRMF regInfo entry.
 */
public interface PKIXRegInfo extends AttributeTypeAndValueContent {
}

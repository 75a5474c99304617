package com.lordara.pkix.ocsp;

/**
 * A failure of OCSPManager, with an error code such as "OCSP_0005".
 */
public class OCSPException extends com.lordara.core.ocsp.OCSPException {

	public OCSPException(String msg) {
		// Carries no error code. The licence refusals tested in OCSPManagerTest report a null
		// code.
		super(msg);
	}

	public OCSPException(String code, String msg) {
		super(code, msg);
	}
}

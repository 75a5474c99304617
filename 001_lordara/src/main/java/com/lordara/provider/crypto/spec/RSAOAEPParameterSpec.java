package com.lordara.provider.crypto.spec;

import java.security.spec.MGF1ParameterSpec;

import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * OAEP parameters: the hash, MGF1 with the same hash and empty label. A seed cannot be fixed
 * here; the cipher draws it.
 */
public class RSAOAEPParameterSpec extends OAEPParameterSpec {

	public RSAOAEPParameterSpec(String hashAlg, byte[] seed) {
		// seed is ignored. hashAlg names both the OAEP hash and the MGF1 hash, so "SHA-256" sets
		// both.
		super(hashAlg, "MGF1", new MGF1ParameterSpec(hashAlg), PSource.PSpecified.DEFAULT);
	}
}

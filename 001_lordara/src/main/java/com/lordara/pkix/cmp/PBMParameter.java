package com.lordara.pkix.cmp;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.useful.ASN1Object;
import com.lordara.asn1.useful.AlgorithmID;

import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Random;

/**
 * CRMF : PasswordBase 방식에 사용되는 분리된 인증 정보로 Message-Digest Key에
 * 사용되는 Parameter 를 정의하며 다음과 같은 구조를 가지고 있다.<br>
 *
 * <pre>
 * PBMParameter ::= SEQUENCE { 
 *  salt OCTET STRING, 
 *  owf AlgorithmID, 
 *  iterationCount INTEGER, 
 *  mac AlgorithmID }
 * </pre>
 */
public class PBMParameter extends ASN1Object implements AlgorithmParameterSpec {
	private static final String OID = "1.2.840.113533.7.66.13";

	private byte[]		salt;
	private AlgorithmID owf;
	private int			count;
	private AlgorithmID mac;
	
	/**
	 * A single SecureRandom is shared by all instances and is used only to make the default salt.
	 */
	private static Random rand = new SecureRandom();

	public PBMParameter() {
		// Every instance built with the no-argument constructor gets its own random 16-byte salt.
		salt = new byte[16];
		rand.nextBytes( salt );
		
		/* default value */
		owf = new AlgorithmID();
		// Defaults are a count of 1024 and the OWF and MAC OIDs shown here, both with no
		// parameters.
		owf.setAlgorithm("1.3.14.3.2.26");
		owf.setParameter(null);
		count = 1024;
		mac = new AlgorithmID();
		mac.setAlgorithm("1.3.6.1.5.5.8.1.2");
		mac.setParameter(null);
	}
	
	public PBMParameter(byte[] arr) throws ASN1Exception {
		DERDecoder dec = new DERDecoder(arr);
		// owf and mac must exist before decode, because decode fills them in place.
		owf = new AlgorithmID();
		mac = new AlgorithmID();
		decode(dec);
		// A copy of the input is kept as the encoding and the object is marked unmodified. Later
		// changes to the caller's array have no effect on it.
		encoded = arr.clone();
		modified = false;
	}

	/**
	 * 해쉬를 계산할 Random값인 salt값을 설정한다.
	 * @param val
	 */
	public void setSalt(byte[] val) {
		// Every setter marks the object as modified so the stored encoding is not reused.
		modified = true;
		// A copy is stored, and a null argument throws NullPointerException.
		salt = val.clone();
	}
	/**
	 * 해쉬 알고리즘을 설정한다.
	 * @param ai 해쉬 알고리즘
	 */
	public void setOWF(AlgorithmID ai) {
		modified = true;
		// A copy is stored, so later changes to the argument do not reach this object.
		owf = (AlgorithmID)ai.clone();
	}
	/**
	 * 해쉬 알고리즘을 설정한다.
	 * @param alg 해쉬 알고리즘 OID
	 */
	public void setOWF(String alg) {
		modified = true;
		// Changes the algorithm of the existing owf in place, with its parameter left unchanged.
		owf.setAlgorithm(alg);
	}
	/**
	 * salt를 계산할 회수를 설정한다.
	 * @param cnt salt 회수
	 */
	public void setCount(int cnt) {
		modified = true;
		// There is no range check, so zero or negative counts are stored and encoded as given.
		count = cnt;
	}
	/**
	 * MAC을 설정한다.
	 * @param ai MAC 알고리즘
	 */
	public void setMAC(AlgorithmID ai) {
		modified = true;
		mac = (AlgorithmID)ai.clone();
	}
	/**
	 * MAC을 설정한다.
	 * @param alg MAC 알고리즘 OID
	 */
	public void setMAC(String alg) {
		modified = true;
		mac.setAlgorithm(alg);
	}
	
	/**
	 * 해쉬를 계산할 Random값인 salt값을 반환한다.
	 * @return salt
	 */
	public byte[] getSalt() { return salt.clone(); }
	/**
	 * 해쉬 알고리즘을 반환한다.
	 * @return 해쉬 알고리즘
	 */
	public AlgorithmID getOWF() { return (AlgorithmID)owf.clone(); }
	/**
	 * 해쉬 알고리즘을 반환한다.
	 * @return 해쉬 알고리즘
	 */
	public String getOWFAlgName() { return owf.getAlgName(); }

	/**
	 * 해쉬 알고리즘을 반환한다.
	 * @return 해쉬 알고리즘
	 */
	public String getOWFAlg() { return owf.getAlg(); }
	/**
	 * salt를 계산할 회수를 반환한다.
	 * @return salt 회수
	 */
	public int getCount() { return count; }
	/**
	 * MAC을 반환한다.
	 * @return MAC 알고리즘
	 */
	public AlgorithmID getMAC() { return (AlgorithmID)mac.clone(); }
	/**
	 * MAC을 반환한다.
	 * @return MAC 알고리즘
	 */
	public String getMACAlg() { return mac.getAlg();  }
	/**
	 * MAC을 반환한다.
	 * @return MAC 알고리즘
	 */
	public String getMACAlgName() { return mac.getAlgName(); }

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		int id = enc.encodeSequence();
		// Field order must match decode: salt, owf, count, mac.
		enc.encodeOctetString( salt );
		owf.encode( enc );
		enc.encodeInteger( count );
		mac.encode( enc );
		enc.endOf(id);
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		int id = dec.decodeSequence();
		salt = dec.decodeOctetString();
		owf.decode( dec );
		count = dec.decodeIntegerAsInt();
		mac.decode( dec );
	    dec.endOf( id );
	}
	
	/**
	 * Sets a fixed salt, an iteration count of 2, the OWF 1.3.14.3.2.26
	 * and the MAC 1.3.14.3.2.10.
	 */
	public void setETRIParam() {
		// Replaces the random salt with the bytes of this ten-character string, taken in the
		// platform default charset.
		setSalt("aaaaabbbbb".getBytes());
		setCount(2);
		setOWF("1.3.14.3.2.26");
		setMAC("1.3.14.3.2.10");
	}
	
}

package com.lordara.pkix.cmp;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Tag;
import com.lordara.asn1.ASN1Type;
import com.lordara.x509.Certificates;
import com.lordara.x509.X509CertImpl;

import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

/**
 * 키복구 응답 메시지<br>
 *
 * <pre>
 * KeyRecRepContent ::= SEQUENCE {
 *   status              PKIStatusInfo,
 *   newSigCert     [0]  CMPCertificate OPTIONAL,
 *   caCerts        [1]  SEQUENCE OF CMPCertificate OPTIONAL,
 *   keyPairHist    [2]  SEQUENCE OF CertifiedKeyPair OPTIONAL
 * }
 * </pre>
 */
public class KeyRecRepContent implements ASN1Type {
	/**
	 * A null cert means newSigCert is absent. Empty caCert or keyHist means the matching field is
	 * omitted.
	 */
	private PKIStatusInfo status;
	private X509Certificate cert;
	private Certificates	caCert;
	private Vector	keyHist;

	public KeyRecRepContent() {
		status = new PKIStatusInfo();
		caCert = new Certificates();
		keyHist = new Vector();
	}

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		int id = enc.encodeSequence();

		status.encode(enc);
		if ( cert != null ) {
			// The certificate's DER bytes are wrapped in explicit tag [0]. Any failure from
			// getEncoded is rethrown as an ASN1Exception.
			int id2 = enc.encodeExplicit( ASN1Tag.makeContextTag(0) );
			try {
				enc.encodeAny(cert.getEncoded());
			} catch ( Exception ex ) {
				throw new ASN1Exception( ex );
			}
			enc.endOf(id2);
		}
		// An empty CA list is omitted rather than written as an empty SEQUENCE, so both cases
		// decode to an empty list.
		if ( caCert.size() > 0 ) {
			int id2 = enc.encodeExplicit(ASN1Tag.makeContextTag(1));
			caCert.encode(enc);
			enc.endOf(id2);
		};
		// keyHistory is written only when it is non-empty. Encode closes the inner SEQUENCE OF
		// before the explicit [2] wrapper.
		if (keyHist.size() > 0) {
			int id2 = enc.encodeExplicit(ASN1Tag.makeContextTag(2));
			int id3 = enc.encodeSequenceOf();
			for (int i = 0; i < keyHist.size(); i++) {
				CertifiedKeyPair ckp = (CertifiedKeyPair) keyHist.elementAt(i);
				ckp.encode(enc);
			}
			enc.endOf(id3);
			enc.endOf(id2);
		};
		enc.endOf(id);
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		int id = dec.decodeSequence();

		status.decode(dec);
		// When [0] is absent, cert is reset so that a reused object does not keep an earlier
		// certificate.
		if ( dec.nextIsOptional( ASN1Tag.makeExplicitTag( 0 ) ) ) {
			cert = null;
		}
		else {
			int id2 = dec.decodeExplicit(ASN1Tag.makeContextTag(0));
			X509CertImpl crt = new X509CertImpl();
			crt.decode(dec);
			dec.endOf(id2);
			this.cert = crt;
		}
		// When [1] is absent, the CA list is cleared for the same reason.
		if ( dec.nextIsOptional( ASN1Tag.makeExplicitTag( 1 ) ) ) {
			this.caCert.clear();
		} else {
			int id2 = dec.decodeExplicit(ASN1Tag.makeContextTag(1));
			this.caCert.decode(dec);
			dec.endOf(id2);
		}
		// Cleared whether or not [2] is present, so decoding replaces the history instead of
		// appending to it.
		keyHist.removeAllElements();
		if (!dec.nextIsOptional(ASN1Tag.makeExplicitTag(2))) {
			int id2 = dec.decodeExplicit(ASN1Tag.makeContextTag(2));
			int id3 = dec.decodeSequenceOf();
			while (!dec.endOf(id3)) {
				CertifiedKeyPair ckp = new CertifiedKeyPair();
				ckp.decode(dec);
				keyHist.addElement(ckp);
			}
			dec.endOf(id2);
		}
		dec.endOf(id);
	}

	/**
	 * 키 복구 응답 정보를 설정한다.
	 * @param si 키 복구 응답 정보 객체
	 */
	public void setStatusInfo(PKIStatusInfo si) { status = si;  }
	/**
	 * 키 복구 응답 정보를 반환한다.
	 * @return 응답 상태 정보 객체
	 */
	public PKIStatusInfo getStatusInfo() { return status; }
	/**
	 * 인증서 복구 응답시 인증서를 반환한다.
	 * @return 인증서 객체
	 */
	public X509Certificate getCertificate() {
		return this.cert;
	}
	/**
	 * 인증서 복구 응답시 인증서를 설정한다.
	 * @param x509 인증서
	 */
	public void setCertificate(X509Certificate x509) {
		this.cert = x509;
	}
	/**
	 * 응답메시지에 CA 인증서가 포함되어 있는 경우 이를 반환한다.
	 * @return X509 인증서 객체
	 */
	public X509Certificate[] getCACertificates() {
		// This reflects whatever caCert holds, including certificates left by decode or by
		// addCACertificate.
		return this.caCert.getCertificates();
	}
	/**
	 * 응답메시지에 CA 인증서를 설정한다.
	 * @param cert X509 인증서
	 */
	public void addCACertificate(X509Certificate cert) {
		caCert.add(cert);
	}
	/**
	 * 응답메세지에 들어있던 과거 키 쌍정보를 모두 삭제한다.
	 */
	public void clearKeyHistorys() { keyHist.removeAllElements(); }
	/**
	 * 응답메세지에 들어있는 과거 키 쌍정보 수를 반환한다.
	 * @return 키 쌍정보 수
	 */
	public int nOfkeyHistorys() { return keyHist.size(); }
	/**
	 * 응답메세지에 들어있는 과거 키 쌍정보들을 반환한다.
	 * @return 키 쌍정보 객체 열거자
	 */
	public Enumeration keyHistorys() { return keyHist.elements(); }
	/**
	 * 응답메세지에 과거 키 쌍정보를 추가한다.
	 * @param ckp 키 쌍정보 객체
	 */
	public void addKeyHistory(CertifiedKeyPair ckp) { keyHist.addElement(ckp); }

}

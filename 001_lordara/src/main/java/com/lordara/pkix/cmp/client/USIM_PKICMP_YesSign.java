/*
 * Runs CMP initial registration (ir), key update (kur) and general message (genm) exchanges with a
 * CA, using the USIM adapter for the formatter and for holding the issued signing certificate.
 * Each request builds a fresh CMPContext and fills it from constructor state and from the
 * inherited keyStore through setFromKeyStore. It then formats a message with
 * USIM_PKIMessageFormatter_YesSign, sends it through getTransport, checks the reply with checkMsg
 * and checkPKIStatusInfo, and sends a confirmation. Results go back into keyStore. The signing
 * certificate is stored under the entry alias and the encryption certificate under that alias plus
 * ENC_CERT_SURFIX. CA certificates are stored under a CA alias and that alias plus "_enc", the
 * same aliases that setFromKeyStore later searches.
 */
package com.lordara.pkix.cmp.client;

import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.GeneralName;
import com.lordara.cryptox.spec.PBEKeySpec;
import com.lordara.cryptox.spec.PBEParameterSpec;
import com.lordara.pkcs.pkcs8.EncryptedPrivateKeyInfo;
import com.lordara.pkcs.pkcs8.PrivateKeyInfo;
import com.lordara.pkix.cmp.CertRepMessage;
import com.lordara.pkix.cmp.CertResponse;
import com.lordara.pkix.cmp.CertifiedKeyPair;
import com.lordara.pkix.cmp.GeneralMessage;
import com.lordara.pkix.cmp.PKIBody;
import com.lordara.pkix.cmp.PKIFreeText;
import com.lordara.pkix.cmp.PKIMessage;
import com.lordara.pkix.cmp.PKIStatusInfo;
import com.lordara.pkix.cmp.client.transport.CMPTransport;
import com.lordara.pkix.cmp.client.util.PKIMessageDump;
import com.lordara.pkix.cmp.client.util.URI;
import com.lordara.pkix.cmp.crmf.EncryptedValue;
import com.lordara.pkix.cmp.util.x509CertificateInfo;
import com.lordara.x509.X509CertImpl;
import com.lordara.x509.extensions.SubjectKeyIdentifier;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

/**
 * keyStore, version, uri, signAlgorithm, freeText, ENC_CERT_SURFIX and ENC_CERT_AVAIL are not
 * declared here, so they come from PKICMP_YesSign.
 */
public class USIM_PKICMP_YesSign extends PKICMP_YesSign {
	/**
	 * Gives initKeyStore its selected user certificate, is passed to every formatter built here,
	 * and receives each newly issued signing certificate, so it must be non-null before any of
	 * those calls.
	 */
	private USIMAdapter usimAdap;

	/*
	 * now we fixed the key size as 1024 for YesSign.
	 */
	protected int key_size = 1024;

	/**
	 * Only stores the adapter after the superclass constructor has run; key_size keeps its value
	 * of 1024.
	 */
	public USIM_PKICMP_YesSign(int version, URI uri, USIMAdapter usimAdap)
			throws CMPException
			, KeyStoreException
			, NoSuchProviderException
			, NoSuchAlgorithmException
			, CertificateException
			, IOException
	{
		super(version, uri);
		this.usimAdap = usimAdap;
		
	}

	/**
	 * Parses each non-null certificate string and stores it as a certificate entry. The signing CA
	 * goes under ca, the encryption CA under ca + "_enc", and the adapter's selected user
	 * certificate under keyEntryAlias. A null argument skips its entry, so anything already stored
	 * under that alias is left as it was.
	 */
	public void initKeyStore(String ca, String caServerCert, String caEncServerCert, String keyEntryAlias) throws Exception {
		Certificate c;

		if (caServerCert != null) {
			c = x509CertificateInfo.loadCertificate(caServerCert.getBytes());
			keyStore.setCertificateEntry(ca, c);
		}

		if (caEncServerCert != null) {
			c = x509CertificateInfo.loadCertificate(caEncServerCert.getBytes());
			keyStore.setCertificateEntry(ca + "_enc", c);
		}
		
		// The user certificate is stored as a certificate entry, not a key entry, which is the
		// form setFromKeyStore's isCertificateEntry test on the user alias accepts.
		Certificate userCert = usimAdap.getSelectedUserCertificate();
		if ( userCert != null ) {
			keyStore.setCertificateEntry(keyEntryAlias, userCert);
		}
		
	}

	/**
	 * A null refVal or authCode throws a NullPointerException from getBytes before the try block,
	 * so it is not wrapped in a CMPException. The byte values use the platform default charset.
	 */
	public void requestIR(String keyEntryAlias, String keyEntryPass, String idn, String caCertAlias, String refVal, String authCode, int num) throws CMPException
	{
		CMPContext ctx = new CMPContext(version);
		// If caCertAlias names a certificate entry, only the CA side of ctx is filled. Otherwise
		// keyEntryAlias has to be a certificate entry. Because num is set only afterwards,
		// setFromKeyStore's check for a count of 2 does not see it here, unlike in requestKUR.
		setFromKeyStore(ctx, keyStore, keyEntryAlias, keyEntryPass, caCertAlias);

		ctx.setSenderKID(refVal.getBytes());
		ctx.setAuthCode(authCode.getBytes());
		ctx.setURI(uri);
		ctx.setRequestCertNum(num);
		ctx.setIdn(idn);
		ctx.setKeysize(key_size);
		ctx.setSignAlgorithm(signAlgorithm);
		ctx.setFreeText(freeText);

		try {
			USIM_PKIMessageFormatter_YesSign usimPkiMsgFormatter = new USIM_PKIMessageFormatter_YesSign(
					usimAdap);
			// The USIM formatter is built per request and reused nowhere else in this method.
			PKIMessage ir = usimPkiMsgFormatter.format(ctx, PKIBody.ir);

			CMPTransport trans = getTransport(ctx);
			PKIMessage ip = trans.process(ir);

			// Writes the raw reply under a fixed file name before it is verified.
			PKIMessageDump.dumpFile(ip, "ip_yessign.dump");

			// Do signature verification
			checkMsg(ctx, ip, PKIBody.ip);

			// A reply whose body is not a CertRepMessage fails the cast, and the general catch
			// reports it as code 1.
			CertRepMessage crm = (CertRepMessage)ip.getContentBody();
			if( crm.nOfResponses() != ctx.getRequestCertNum()) {
				throw new CMPException(1,
									   "expected number of response is only one, but this time[" + crm.nOfResponses() + "]");
			}

			// Get only first one certrepmsg
			CertResponse crp = crm.responseAt(0);

			PKIStatusInfo psi = crp.getStatusInfo();
			checkPKIStatusInfo(psi);

			// Get certificate
			ctx.setSignCertificate(crp.getIssuedCert());

			// With two certificates the second response carries the encryption certificate in
			// encrypted form, and the encryption private key held in ctx decrypts it.
			if( ctx.getRequestCertNum() == 2 ) {
				crp = crm.responseAt(1);

				psi = crp.getStatusInfo();
				checkPKIStatusInfo(psi);

				CertifiedKeyPair ckp = crp.getCertifiedKeyPair();

				EncryptedValue encCert = ckp.getEncryptedCert();
				DEREncoder enc = new DEREncoder();

				byte[] ivparam;

				// Set IvParameter
				enc.encodeOctetString("0123456789012345".getBytes());
				ivparam = enc.toByteArray();
				// The symmetric algorithm is set to SEEDcbc with a DER OCTET STRING of the fixed
				// 16 ASCII bytes as its parameters before getData runs.
				AlgorithmID symmAlg = new AlgorithmID("SEEDcbc", ivparam);

				encCert.setSymmAlg(symmAlg);
				byte[] rawCert = encCert.getData(ctx.getEncPrivKey());

				X509CertImpl issuedEncCert = new X509CertImpl(rawCert);
				ctx.setEncCertificate( issuedEncCert );
			}

			// The confirmation is built from the updated ctx by the static
			// PKIMessageFormatter_YesSign.format and sent on the same transport; its reply is not
			// read.
			PKIMessage conf = PKIMessageFormatter_YesSign.format(ctx, PKIBody.conf);
			trans.process(conf);
		}
		catch(CMPException ce) {
			// Rethrowing keeps the original code of a CMPException; any other failure becomes code
			// 1 with its text appended.
			throw ce;
		}
		catch(Exception e) {
			e.printStackTrace();
			throw new CMPException(1,
			  						"on processing IR[" + e.toString() + "]");
		}

		// Storing runs only after the whole exchange has succeeded. If keyEntryAlias is a key
		// entry, KeyStore.setCertificateEntry throws, and that is reported as code 3.
		try {
			keyStore.setCertificateEntry(keyEntryAlias,
										  ctx.getSignCertificate());
			
			//save user certificate
			usimAdap.setBufferUserCertificate(ctx.getSignCertificate());

			// The encryption certificate is written only when two certificates were requested,
			// under the user alias plus ENC_CERT_SURFIX.
			if( ctx.getRequestCertNum() == 2) {
				keyStore.setCertificateEntry(keyEntryAlias+ENC_CERT_SURFIX,
											  ctx.getEncCertificate());
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			throw new CMPException(3,
								   "on saving private key and cert into keystore[" + e.toString() + "]");
		}
	}

	/**
	 * Setting the count before setFromKeyStore lets that method lower a request for 2 certificates
	 * to 1 when no encryption key entry exists. The null CA alias forces the user path, so
	 * keyEntryAlias has to be a certificate entry holding the current certificate.
	 */
	public void requestKUR(String keyEntryAlias,
	                       String keyEntryPass,
                           String idn,
                           int    num) throws CMPException
	{
		CMPContext ctx = new CMPContext(version);

		ctx.setURI(uri);

		ctx.setRequestCertNum(num);
		ctx.setIdn(idn);
		ctx.setKeysize(this.key_size);
		setFromKeyStore(ctx, keyStore, keyEntryAlias, keyEntryPass, null);

		try {
			USIM_PKIMessageFormatter_YesSign usimPkiMsgFormatter = new USIM_PKIMessageFormatter_YesSign(
					usimAdap);
			PKIMessage kur = usimPkiMsgFormatter.format(ctx, PKIBody.kur);

			CMPTransport trans = getTransport(ctx);
			PKIMessage kup = trans.process(kur);

			PKIMessageDump.dumpFile(kup, "kup_yessign-usim.dump");

			// Do signature verification
			checkMsg(ctx, kup, PKIBody.kup);

			CertRepMessage crm = (CertRepMessage)kup.getContentBody();
			// The number of responses must equal the possibly lowered request count, otherwise
			// code 1.
			if( crm.nOfResponses() != ctx.getRequestCertNum() ) {
				throw new CMPException(1,
									   "expected number of response is "+ctx.getRequestCertNum()+", but this time["+crm.nOfResponses()+"]");
			}

			// Get only first one certrepmsg
			CertResponse crp = crm.responseAt(0);

			PKIStatusInfo psi = crp.getStatusInfo();
			checkPKIStatusInfo(psi);

			// Get certificate
			ctx.setSignCertificate(crp.getIssuedCert());

			if( ctx.getRequestCertNum() == 2) {
				crp = crm.responseAt(1);

				psi = crp.getStatusInfo();
				checkPKIStatusInfo(psi);

				CertifiedKeyPair ckp = crp.getCertifiedKeyPair();

				EncryptedValue encCert = ckp.getEncryptedCert();
				DEREncoder enc = new DEREncoder();

				byte[] ivparam;

				// Set IvParameter
				enc.encodeOctetString("0123456789012345".getBytes());
				ivparam = enc.toByteArray();
				AlgorithmID symmAlg = new AlgorithmID("SEEDcbc", ivparam);

				encCert.setSymmAlg(symmAlg);
				byte[] rawCert = encCert.getData(ctx.getEncPrivKey());

				X509CertImpl issuedEncCert = new X509CertImpl(rawCert);
				ctx.setEncCertificate( issuedEncCert );
			}

			// Unlike requestIR, the confirmation here comes from the USIM formatter, and the
			// transport is closed only after it is sent successfully.
			PKIMessage conf = usimPkiMsgFormatter.format(ctx, PKIBody.conf);

			trans.process(conf);
			// Finally close connection.
			trans.close();
		}
		catch(CMPException ce) {
			throw ce;
		}
		catch(Exception e) {
			e.printStackTrace();
			throw new CMPException(1,
			  						"on processing KUR[" + e.toString() + "]");
		}

		// The same storing rules as requestIR apply: the signing certificate replaces the user
		// alias entry and the adapter's buffer, and failures are reported as code 3.
		try {
			keyStore.setCertificateEntry(keyEntryAlias,
			                              ctx.getSignCertificate());
			usimAdap.setBufferUserCertificate(ctx.getSignCertificate());
			if( ctx.getRequestCertNum() == 2) {
				keyStore.setCertificateEntry(keyEntryAlias+ENC_CERT_SURFIX,
											  ctx.getEncCertificate());
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			throw new CMPException(3,
								    "on saving private key and cert into keystore[" + e.toString() + "]");
		}
	}


    /**
     * For type 1, args holds three Strings: CA alias, reference value and authorisation code. For
     * type 2 it holds the key entry alias and password. Any other type throws code 4 before
     * anything is sent. The returned Vector holds one Integer, 2 if the reply's free text mentions
     * ENC_CERT_AVAIL and 1 otherwise.
     */
    protected Vector requestGENM(int    type,
                                Vector args) throws CMPException
	{
		// Vector:      Integer:<cert avail>
		Vector ret = null;

		CMPContext ctx = new CMPContext(version);

		ctx.setURI(uri);

		switch(type) {
			case 1 :

				String caCertAlias = (String)args.elementAt(0);
				byte[] refVal = ((String)args.elementAt(1)).getBytes();
				byte[] authCode = ((String)args.elementAt(2)).getBytes();

				GeneralName sender = new GeneralName();
				GeneralName recipient = new GeneralName();

				// Sender is a GeneralName of tag 1 holding a single space, identified by the
				// reference value as sender KID.
				sender.set(1, " ");

				ctx.setSender(sender);
				ctx.setSenderKID(refVal);
				ctx.setAuthCode(authCode);
				ctx.setCAAlias(caCertAlias);
				break;
			case 2 :
				String keyEntryAlias = (String)args.elementAt(0);
			  	String keyEntryPass = (String)args.elementAt(1);
				// The user path of setFromKeyStore fills sender, old certificates and possibly the
				// CA alias from keyStore.
				setFromKeyStore(ctx, keyStore, keyEntryAlias, keyEntryPass,
				  				null);

				GeneralName sender1 = new GeneralName();
				sender1.set(4, "");

				GeneralName recipient1 = new GeneralName();
				recipient1.set(4, "");
				ctx.setRecipient(recipient1);

				// The sender KID from setFromKeyStore is replaced by the decimal serial number of
				// the old signing certificate, for example serial 4660 becomes the bytes of
				// "4660".
				X509Certificate userCert = (X509Certificate)ctx.getOldSignCertificate();

				String serialString = userCert.getSerialNumber().toString();

				ctx.setSenderKID(serialString.getBytes());
				// The recipient KID is a fresh 20-byte array instead of a subject key identifier.
				ctx.setRecipientKID(new byte[20]);
        break;
 		default :
				throw new CMPException(4, "not supported type");
		}

		ctx.setGENMType(type);
		PKIMessage genp = null;

		try {
			USIM_PKIMessageFormatter_YesSign usimPkiMsgFormatter = new USIM_PKIMessageFormatter_YesSign(
					usimAdap);
			PKIMessage genm = usimPkiMsgFormatter.format(ctx, PKIBody.genm);

			CMPTransport trans = getTransport(ctx);
			genp = trans.process(genm);
			// parseFreeText runs before checkMsg, so a reply without free text throws here and is
			// reported as code 1.
			parseFreeText(genp.getHeader().getFreeText().toString());

			PKIMessageDump.dumpFile(genp, "genp_yessign.dump");

			// Do signature verification
			checkMsg(ctx, genp, PKIBody.genp);
		}
		catch(CMPException ce) {
			throw ce;
		}
		catch(Exception e) {
			e.printStackTrace();
			throw new CMPException(1,
			  						"on processing IR[" + e.toString() + "]");
		}

		GeneralMessage msgs = (GeneralMessage)genp.getContentBody();

		switch(type) {
 			case 1 :
			case 2 :

				try {
					PKIFreeText freeText = genp.getHeader().getFreeText();
					String[] texts = freeText.getAllTexts();

					ret = new Vector();

					// Defaults to one available certificate. For example, texts {"a", "x" +
					// ENC_CERT_AVAIL} stop the loop at the second text and give 2.
					int availableNum = 1;

					for(int i=0; i<texts.length; i++) {
						if( texts[i].indexOf(ENC_CERT_AVAIL) != -1 ) {
							availableNum = 2;
							break;
						}
					}

					ret.add(new Integer(availableNum));

					Certificate encCert = null;
					Certificate signCert = null;

					// Reading all msgs
					for(int i=0; i<msgs.size(); i++) {
						// Entries are matched by OID name "caProtEncCert" for the signing CA and
						// by the dotted OID for the encryption CA. A later entry of the same kind
						// replaces an earlier one.
						ASN1OID infoType = msgs.getTypeIdAt(i);
						byte[] value = msgs.getValueAt(i);

						if( infoType.getName().equals("caProtEncCert") ) {
							signCert = new X509CertImpl(value);
						}
						else if( infoType.get().equals("1.2.410.200005.1.10.1") ) {
							encCert = new X509CertImpl(value);
						}
					}

					// On type 2, a user certificate whose issuer had no match leaves the alias
					// null, and the literal "caCertAlias" is used instead.
					if (ctx.getCAAlias() == null) {
						ctx.setCAAlias("caCertAlias");
					}

					// Both CA certificates must arrive, otherwise nothing is stored and code 1 is
					// thrown.
					if( signCert != null && encCert != null ) {
						try {
							// Add just one CA for signing
							keyStore.setCertificateEntry(
							    ctx.getCAAlias(), signCert);

							// Store also encryption CA
							keyStore.setCertificateEntry(
							    ctx.getCAAlias() + "_enc", encCert);
						}
						catch(Exception e) {
							e.printStackTrace();
							throw new CMPException(3,
               									   "on saving ca certs[" + e.toString() + "]");
						}
					}
					else {
						throw new CMPException(1,
											   "not all ca cert are received");
					}
				}
				catch(CMPException ce) {
					throw ce;
				}
				catch(Exception e) {
					e.printStackTrace();
					throw new CMPException(1,
										   "error on processing GENM[" + e.toString() + "]");
				}
				break;
		}

		return ret;
	}

	/**
	 * set configuration from the key store.
	 */
	protected void setFromKeyStore(CMPContext ctx,
								 KeyStore ks,
								 String entryAlias,
								 String entryPass,
								 String caEntryAlias)
						throws CMPException
	{
		// Reads the inherited keyStore and rethrows any CMPException unchanged. Every other
		// failure, such as a wrong password, a failed cast to X509CertImpl or a missing SKI
		// extension, becomes code 3.
		try {
			// The CA path is taken only when caEntryAlias is non-null and names a certificate
			// entry; otherwise the user path is taken.
			if( caEntryAlias == null || !keyStore.isCertificateEntry(caEntryAlias) ) {
				// Get current Key
				if( entryAlias != null && keyStore.isCertificateEntry(entryAlias) ) {

					X509CertImpl cert = (X509CertImpl)keyStore.getCertificate(entryAlias);

					// Save alias
					ctx.setUserAlias(entryAlias);

					// Save old certificate
					ctx.setOldSignCertificate(cert);

					PublicKey pubKey = cert.getPublicKey();
					String subject = cert.getSubjectDN().getName();

					// Get SKI information
					// This is introduced in version 3 certificate
					SubjectKeyIdentifier skid = new SubjectKeyIdentifier(cert.getExtensionValue(SubjectKeyIdentifier.OID));

					ctx.setSenderKID(skid.getKID());

					GeneralName sender = new GeneralName("DN:" + subject);

					ctx.setSender(sender);

					ctx.setOldSignPubKey(pubKey);

					X509CertImpl issuerCert = null;

					// To get issuer and ca alias, traverse all the cert enties
					Enumeration e = keyStore.aliases();
					while( e.hasMoreElements() ) {
						String alias = (String)e.nextElement();

						// The scan skips the user alias, encryption aliases and key entries, and
						// stops at the first CA whose subject O value matches the user
						// certificate's issuer O value, ignoring case. The order comes from
						// KeyStore.aliases(). If nothing matches, the issuer fields stay unset and
						// no error is raised.
						if( !alias.equals(entryAlias) && !alias.endsWith(ENC_CERT_SURFIX)
							&& keyStore.isCertificateEntry(alias) ) {
							issuerCert = (X509CertImpl)keyStore.getCertificate(alias);
							
							// get some info for ca checking...
							String comma = ",";
							int startPos = 0;
							int endPos = 0;
							String aovalue = null;
							String bovalue = null;

							String issuerCertDN = issuerCert.getSubjectDN().toString();
							String getIssuerCertDN1 = cert.getIssuerDN().toString();

							startPos = issuerCertDN.indexOf("O=");
							endPos = issuerCertDN.indexOf(comma, startPos);
							
							// Takes the text between "O=" and the next comma. For example,
							// "CN=CA1,O=Acme,C=KR" gives "ACME". If O is the last component, no
							// comma follows, endPos is -1 and substring throws, which is reported
							// as code 3.
							aovalue = issuerCertDN.substring(startPos + "O=".length(), endPos);
							aovalue = aovalue.toUpperCase();

							startPos = getIssuerCertDN1.indexOf("O=");
							endPos = getIssuerCertDN1.indexOf(comma, startPos);
							
							bovalue = getIssuerCertDN1.substring(startPos + "O=".length(), endPos);
							bovalue = bovalue.toUpperCase();
							
							if( aovalue.equals(bovalue) ) {
								ctx.setIssuerSignCert(issuerCert);
								ctx.setRecipientDN(issuerCert.getSubjectDN().toString());

								// Get SKI information
								// This is introduced in version 3 certificate
								SubjectKeyIdentifier rkid = new SubjectKeyIdentifier(issuerCert.getExtensionValue(SubjectKeyIdentifier.OID));

								ctx.setRecipientKID(rkid.getKID());

    							// Get issuer encyrption certificate
								Certificate issuerEncCert = keyStore.getCertificate(alias+ENC_CERT_SURFIX);
								// A matching signing CA without an alias plus ENC_CERT_SURFIX
								// entry is rejected with code 3.
								if( issuerEncCert == null ) {
									throw new CMPException(3,
															"sign cert exist, but no encryption CA cert!");
								}

								ctx.setIssuerEncCert(issuerEncCert);
								ctx.setCAAlias(alias);

								break;
							}
						}
					}

					// Check the encryption key exists or not.
					if( keyStore.isKeyEntry(entryAlias+ENC_CERT_SURFIX) ) {
						// Get User cert
						X509Certificate userEncCert = (X509Certificate)keyStore.getCertificate(entryAlias+ENC_CERT_SURFIX);

						// Setting old user encryption certificate
						ctx.setOldEncCertificate(userEncCert);

						// If the key entry has no certificate, the signing certificate's public
						// key stands in as the encryption public key.
						PublicKey userEncPubKey = userEncCert != null ? userEncCert.getPublicKey() : cert.getPublicKey();

						// entryPass unlocks the encryption key entry; a null password throws and
						// is reported as code 3.
						PrivateKey userEncPrivKey =
							(PrivateKey)keyStore.getKey(entryAlias+ENC_CERT_SURFIX,
														 entryPass.toCharArray() );

						ctx.setOldEncPubKey(userEncPubKey);
						ctx.setOldEncPrivKey(userEncPrivKey);
					}
					else {
						// If old user certificate is single certificate,
						// no request of enc cert.
						if( ctx.getRequestCertNum() == 2) {
							// A request for two certificates is lowered to one with a warning when
							// the user has only a signing certificate.
							System.err.println("Waring! request certificate number is 2, but only one available!!");
							ctx.setRequestCertNum(1);
						}
					}
				}
				else {
					// Thrown when the user alias is null or is not a certificate entry.
					throw new CMPException(3,
										   "no such key or cerfiticate entry");
				}
			}
			else {
				// A private-key entry under the CA alias is refused, so only certificate entries
				// serve as CA.
				if( keyStore.isKeyEntry(caEntryAlias) ) {
					throw new CMPException(3,
										   "this is key entry");
				}

				X509CertImpl signCert = (X509CertImpl)keyStore.getCertificate(caEntryAlias);

				ctx.setIssuerSignCert(signCert);
				ctx.setRecipientDN(signCert.getSubjectDN().toString());

				// Get SKI information
				// This is introduced in version 3 certificate
				SubjectKeyIdentifier rkid = new SubjectKeyIdentifier(signCert.getExtensionValue(SubjectKeyIdentifier.OID));

				ctx.setRecipientKID(rkid.getKID());

   				// Get issuer encyrption certificate
				Certificate encCert = keyStore.getCertificate(caEntryAlias+ENC_CERT_SURFIX);
				// Both the CA signing certificate and its ENC_CERT_SURFIX encryption partner must
				// be present.
				if( encCert == null ) {
					throw new CMPException(3,
											"no encryption CA cert!");
				}

				ctx.setIssuerEncCert(encCert);
				ctx.setCAAlias(caEntryAlias);
			}
		}
		catch(CMPException ce) {
			throw ce;
		}
		catch(Exception e) {
			e.printStackTrace();
			throw new CMPException(3,
			                       "fail to retrive key pair from keystore[" + e.toString() + "]");
		}
	}

	/**
	 * Wraps the key in an EncryptedPrivateKeyInfo encrypted under the password with the algorithm
	 * of the given OID, and returns its encoding.
	 */
	public byte[] getEncUserPrivateKey(PrivateKey privKey, String password ) throws Exception {

		PrivateKeyInfo keyInfo = new PrivateKeyInfo(privKey);
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray());
		AlgorithmID encAlg = new AlgorithmID("1.2.410.200004.1.15");
		AlgorithmParameters pbeParams = AlgorithmParameters.getInstance("PBE");
		SecureRandom random = SecureRandom.getInstance("FIPS186-2Appendix3", "Lordara");
		byte[] iv = new byte[8];
		random.nextBytes(iv);
	 	// The 8 random bytes in iv and an iteration count of 2048 go into the PBE parameters, so
	 	// the same key and password give a different encoding on each call.
	 	pbeParams.init(new PBEParameterSpec(iv, 2048));
		encAlg.setParameter(pbeParams.getEncoded());
		EncryptedPrivateKeyInfo encKeyInfo = new EncryptedPrivateKeyInfo(keyInfo, spec, encAlg);

		return encKeyInfo.getEncoded();
	}
}

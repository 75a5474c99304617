package com.lordara.pkix.cmp.client;

import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.GeneralName;
import com.lordara.pki.pkcs12.LordaraPKCS12Provider;
import com.lordara.pkix.cmp.CertRepMessage;
import com.lordara.pkix.cmp.CertResponse;
import com.lordara.pkix.cmp.ErrorMsgContent;
import com.lordara.pkix.cmp.GeneralMessage;
import com.lordara.pkix.cmp.PKIBody;
import com.lordara.pkix.cmp.PKIMessage;
import com.lordara.pkix.cmp.PKIStatusInfo;
import com.lordara.pkix.cmp.client.transport.CMPTransport;
import com.lordara.pkix.cmp.client.transport.CMPTransportFactory;
import com.lordara.pkix.cmp.client.util.URI;
import com.lordara.pkix.cmp.crmf.EncryptedValue;
import com.lordara.provider.crypto.LordaraProvider;
import com.lordara.provider.pkix.LordaraPKIXProvider;
import com.lordara.x509.X509CertImpl;
import com.lordara.x509.extensions.SubjectKeyIdentifier;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The CMP client of the YesSign CA, with software keys kept in a PKCS12 key store: CA
 * certificate fetch and PreKUR (general messages), initial registration and key update.
 */
public class PKICMP_YesSign {

	protected KeyStore keyStore;
	protected URI uri;
	protected int version;
	protected String signAlgorithm = "";
	protected Hashtable freeText = new Hashtable();
	protected int key_size = -1;
	protected static String ENC_CERT_SURFIX = "_enc";
	protected static final String ENC_CERT_AVAIL = "km_key_gen=users";

	static {
		// Security.addProvider appends at the lowest preference, so code that wants these
		// providers names them, as the constructor does.
		Security.addProvider(new LordaraProvider());
		Security.addProvider(new LordaraPKCS12Provider());
		Security.addProvider(new LordaraPKIXProvider());
	}

	private CMPTransport transport = null;

	/**
	 * Constructs a client with its own PKCS12 key store.
	 * 
	 * @param version CMP version
	 * @param uri URI of the CA
	 */
	public PKICMP_YesSign(int version, URI uri)
	throws CMPException, KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException,
				CertificateException, IOException {
		// The LordaraPKCS12 store hands back X509CertImpl certificates, which setFromKeyStore
		// casts to.
		this.keyStore = KeyStore.getInstance("PKCS12", "LordaraPKCS12");
		// Loading from null makes an empty store held only in memory; this class never writes it
		// out.
		keyStore.load(null, null);
		this.version = version;
		this.uri = uri;
	}

	/**
	 * One transport serves every request of this client.
	 */
	protected CMPTransport getTransport(CMPContext ctx) throws CMPException {
		// The first call creates the transport; later calls hand the new context to the same one.
		if (transport == null)
			transport = CMPTransportFactory.getInstance().getCMPTransport(ctx);
		else
			transport.updateCtx(ctx);
		return transport;
	}

	/**
	 * Gets the CA certificates with a general message authenticated by the reference number.
	 * 
	 * @return 2 when the user is to make an encryption key too, else 1.
	 */
	public int requestGetCACert(String caAlias, String refVal, String authCode) throws CMPException {
		Vector args = new Vector();
		args.add(caAlias);
		args.add(refVal);
		args.add(authCode);
		return ((Integer) requestGENM(1, args).elementAt(0)).intValue();
	}

	/**
	 * Gets the CA certificates with a general message signed by the user's key, before a key
	 * update.
	 * 
	 * @return 2 when the user is to make an encryption key too, else 1.
	 */
	public int requestPreKUR(String keyEntryAlias, String keyEntryPass) throws CMPException {
		Vector args = new Vector();
		args.add(keyEntryAlias);
		args.add(keyEntryPass);
		return ((Integer) requestGENM(2, args).elementAt(0)).intValue();
	}

	/**
	 * Sends a general message; type 1 with (CA alias, reference number, auth code), type 2 with
	 * (key entry alias, its password). Both CA certificates of the answer are stored, the signing
	 * one under the CA alias and the encryption one under the alias with "_enc".
	 * 
	 * @return a Vector holding the Integer 2 when the user is to make an encryption key, else 1.
	 */
	protected Vector requestGENM(int type, Vector args) throws CMPException {
		CMPContext ctx = new CMPContext(version);
		ctx.setURI(uri);
		switch (type) {
			case 1:
				GeneralName sender = new GeneralName();
				sender.set(1, " ");
				ctx.setSender(sender);
				// With no user key yet, the reference number serves as the sender KID and the auth
				// code authenticates the message.
				ctx.setSenderKID(((String) args.elementAt(1)).getBytes());
				ctx.setAuthCode(((String) args.elementAt(2)).getBytes());
				ctx.setCAAlias((String) args.elementAt(0));
				break;
			case 2:
				setFromKeyStore(ctx, keyStore, (String) args.elementAt(0), (String) args.elementAt(1), null);
				// Runs after setFromKeyStore, replacing the subject key identifier it set with the
				// decimal text of the certificate's serial number.
				ctx.setSenderKID(((X509Certificate) ctx.getOldSignCertificate()).getSerialNumber().toString().getBytes());
				break;
			default:
				throw new CMPException(4, "not supported type");
		}
		ctx.setGENMType(type);

		PKIMessage genp = null;
		try {
			genp = getTransport(ctx).process(PKIMessageFormatter_YesSign.format(ctx, PKIBody.genm));
			parseFreeText(genp.getHeader().getFreeText().toString());
			checkMsg(ctx, genp, PKIBody.genp);
		}
		catch (CMPException ce) {
			// Rethrown as is to keep its category; only other exceptions become category 1.
			throw ce;
		}
		catch (Exception e) {
			throw new CMPException(1, "error on processing GENM[" + e.toString() + "]");
		}

		try {
			String[] texts = genp.getHeader().getFreeText().getAllTexts();
			int availableNum = 1;
			for (int i = 0; i < texts.length; i++) {
				// Any free text holding km_key_gen=users asks for an encryption key too.
				if (texts[i].indexOf(ENC_CERT_AVAIL) != -1)
					availableNum = 2;
			}
			Vector ret = new Vector();
			ret.add(new Integer(availableNum));

			Certificate signCert = null;
			Certificate encCert = null;
			GeneralMessage msgs = (GeneralMessage) genp.getContentBody();
			for (int i = 0; i < msgs.size(); i++) {
				ASN1OID infoType = msgs.getTypeIdAt(i);
				// The certificate under caProtEncCert is stored as the signing one; the other,
				// matched by its OID, is the encryption one.
				if (infoType.getName().equals("caProtEncCert"))
					signCert = new X509CertImpl(msgs.getValueAt(i));
				else if (infoType.get().equals("1.2.410.200005.1.10.1"))
					encCert = new X509CertImpl(msgs.getValueAt(i));
			}
			// Both are needed, since setFromKeyStore later requires the "_enc" CA certificate.
			if (signCert == null || encCert == null)
				throw new CMPException(1, "not all ca cert are received");
			// Type 2 leaves the alias null when no CA certificate matched the user's issuer; then
			// a fixed alias is used.
			if (ctx.getCAAlias() == null)
				ctx.setCAAlias("caCertAlias");
			keyStore.setCertificateEntry(ctx.getCAAlias(), signCert);
			keyStore.setCertificateEntry(ctx.getCAAlias() + ENC_CERT_SURFIX, encCert);
			return ret;
		}
		catch (CMPException ce) {
			throw ce;
		}
		catch (Exception e) {
			throw new CMPException(1, "error on processing GENM[" + e.toString() + "]");
		}
	}

	/**
	 * Enrols num certificates (1 or 2) for new keys, authenticated by the reference number and
	 * auth code; the keys are stored under keyEntryAlias (and with "_enc") with keyEntryPass.
	 */
	public void requestIR(String keyEntryAlias, String keyEntryPass, String idn, String caCertAlias, String refVal,
			String authCode, int num) throws CMPException {
		CMPContext ctx = new CMPContext(version);
		// Runs before setSenderKID so the reference number replaces any key identifier taken from
		// an existing key entry. With no key entry yet, only the CA certificates under caCertAlias
		// are read.
		setFromKeyStore(ctx, keyStore, keyEntryAlias, keyEntryPass, caCertAlias);
		ctx.setSenderKID(refVal.getBytes());
		ctx.setAuthCode(authCode.getBytes());
		ctx.setURI(uri);
		ctx.setRequestCertNum(num);
		ctx.setIdn(idn);
		ctx.setKeysize(key_size);
		ctx.setSignAlgorithm(signAlgorithm);
		ctx.setFreeText(freeText);
		request(ctx, PKIBody.ir, keyEntryAlias, keyEntryPass);
	}

	/**
	 * Updates the certificates of the key entry keyEntryAlias (and with "_enc"), signed with
	 * the current key.
	 */
	public void requestKUR(String keyEntryAlias, String keyEntryPass, String idn, int num) throws CMPException {
		CMPContext ctx = new CMPContext(version);
		ctx.setURI(uri);
		ctx.setRequestCertNum(num);
		ctx.setIdn(idn);
		ctx.setKeysize(key_size);
		ctx.setSignAlgorithm(signAlgorithm);
		// With no CA alias given, the CA is found by matching organizations; a missing key entry
		// fails with category 3.
		setFromKeyStore(ctx, keyStore, keyEntryAlias, keyEntryPass, null);
		request(ctx, PKIBody.kur, keyEntryAlias, keyEntryPass);
	}

	/**
	 * Sends an ir or kur, takes the certificates of the answer, confirms them and stores
	 * the new keys.
	 */
	private void request(CMPContext ctx, int type, String keyEntryAlias, String keyEntryPass) throws CMPException {
		try {
			CMPTransport trans = getTransport(ctx);
			PKIMessage rep = trans.process(PKIMessageFormatter_YesSign.format(ctx, type));
			// Relies on each answer body being the request type plus one: ip after ir, kup after
			// kur.
			checkMsg(ctx, rep, type + 1);
			CertRepMessage crm = (CertRepMessage) rep.getContentBody();
			// One response per requested certificate: the first is the signing one, the second the
			// encryption one.
			if (crm.nOfResponses() != ctx.getRequestCertNum())
				throw new CMPException(2, "expected number of response is " + ctx.getRequestCertNum()
					+ ", but this time[" + crm.nOfResponses() + "]");

			CertResponse crp = crm.responseAt(0);
			checkPKIStatusInfo(crp.getStatusInfo());
			ctx.setSignCertificate(crp.getIssuedCert());
			if (ctx.getRequestCertNum() == 2) {
				crp = crm.responseAt(1);
				checkPKIStatusInfo(crp.getStatusInfo());
				EncryptedValue encCert = crp.getCertifiedKeyPair().getEncryptedCert();
				DEREncoder enc = new DEREncoder();
				enc.encodeOctetString("0123456789012345".getBytes());
				encCert.setSymmAlg(new AlgorithmID("SEEDcbc", enc.toByteArray()));
				// The encryption certificate comes back encrypted and is opened with the new
				// encryption private key.
				ctx.setEncCertificate(new X509CertImpl(encCert.getData(ctx.getEncPrivKey())));
			}
			// The confirmation goes out before the keys are stored, so a storing failure below
			// comes after the CA already has the confirmation.
			trans.process(PKIMessageFormatter_YesSign.format(ctx, PKIBody.conf));
			trans.close();
		}
		catch (CMPException ce) {
			throw ce;
		}
		catch (Exception e) {
			throw new CMPException(1, "on processing " + (type == PKIBody.ir ? "IR" : "KUR") + "[" + e.toString() + "]");
		}

		try {
			// The new keys replace the entries under the same aliases, and are stored only after
			// the whole exchange succeeds.
			keyStore.setKeyEntry(keyEntryAlias, ctx.getSignPrivKey(), keyEntryPass.toCharArray(),
				new Certificate[] { ctx.getSignCertificate() });
			if (ctx.getRequestCertNum() == 2)
				keyStore.setKeyEntry(keyEntryAlias + ENC_CERT_SURFIX, ctx.getEncPrivKey(), keyEntryPass.toCharArray(),
					new Certificate[] { ctx.getEncCertificate() });
		}
		catch (Exception e) {
			throw new CMPException(3, "on saving private key and cert into keystore[" + e.toString() + "]");
		}
	}

	/**
	 * Checks the body type, then for a protected answer its status, protection and nonce.
	 */
	protected void checkMsg(CMPContext ctx, PKIMessage msg, int bodyType) throws CMPException {
		if (msg.getContentType() != bodyType) {
			// An error body is reported with the CA's error code and its details joined by commas.
			if (msg.getContentType() == PKIBody.error) {
				ErrorMsgContent emc = (ErrorMsgContent) msg.getContentBody();
				String[] d = emc.getErrorDetail();
				StringBuffer sb = new StringBuffer();
				for (int i = 0; d != null && i < d.length; i++)
					sb.append(i == 0 ? "" : ",").append(d[i]);
				throw new CMPException(6, "CA ErrorCode[" + emc.getErrorCode() + "]\n" + sb.toString());
			}
			throw new CMPException(6, "unexpected message body is received. we wanted [" + bodyType
				+ "] but received [" + msg.getContentType() + "]");
		}
		if (msg.getHeader().getProtectionAlg() == null)
			return;

		try {
			if (msg.getContentBody() instanceof CertRepMessage) {
				// A rejection is reported with the CA's status text before the protection is
				// checked.
				PKIStatusInfo psi = ((CertRepMessage) msg.getContentBody()).responseAt(0).getStatusInfo();
				if (psi.getStatus() == 2)
					throw new CMPException(6, "[" + psi.getStatusString().toString().trim() + "]");
			}
			// For the algorithm matched here, verify gets the auth code as the shared secret; for
			// any other, it gets the CA signing certificate's public key.
			boolean pbm = msg.getHeader().getProtectionAlg().getAlg().equals("1.2.840.113533.7.66.13");
			if (!msg.verify(pbm ? (Object) ctx.getAuthCode() : ctx.getIssuerSignCert().getPublicKey()))
				throw new CMPException(6, "message verification failed");
		}
		catch (CMPException ce) {
			throw ce;
		}
		catch (Exception e) {
			throw new CMPException(6, "message verification failed[" + e.toString() + "]");
		}

		byte[] recipNonce = msg.getHeader().getRecipNonce();
		// The answer must echo the nonce this client sent; its own nonce is kept for the next
		// message, such as the confirmation.
		if (recipNonce == null || !java.util.Arrays.equals(ctx.getSenderNonce(), recipNonce))
			throw new CMPException(6, "nonce check failed");
		ctx.setRecipientNonce(msg.getHeader().getSenderNonce());
	}

	/**
	 * Accepts the status 0 (accepted) alone.
	 */
	protected void checkPKIStatusInfo(PKIStatusInfo psi) throws CMPException {
		// Status 3 (waiting) would need polling, which this client doesn't do.
		if (psi.getStatus() == 3)
			throw new CMPException(1, "polling is not supported!");
		if (psi.getStatus() == 2) {
			int reason = -1;
			// Reports the lowest set bit among the 27 PKIFailureInfo bits, or none when no
			// failInfo is present.
			for (int i = 0; psi.hasFailInfo() && reason == -1 && i < 27; i++) {
				if (psi.isAReason(i))
					reason = i;
			}
			throw new CMPException(1, "server reject requeset message " + (reason == -1 ? "" : "reason[" + reason + "]"));
		}
		if (psi.getStatus() != 0)
			throw new CMPException(1, "this client doesn't support PKIStatus [" + psi.getStatus() + "]");
	}

	/**
	 * Reads "key=value$key=value$..." into the free text table; the last token is not an entry.
	 */
	public void parseFreeText(String text) {
		// split drops trailing empty strings, so "a=1$b=2$x" stores a and b, but "a=1$b=2$" stores
		// only a.
		String[] tokens = text.split("\\$");
		for (int i = 0; i < tokens.length - 1; i++) {
			// Each token before the last needs an '='; a value holding another '=' keeps only its
			// text up to that sign.
			String[] tmp = tokens[i].split("=");
			freeText.put(tmp[0], tmp[1]);
		}
	}

	/**
	 * Takes from the key store the user's current keys and certificates (key entries entryAlias
	 * and, if there, with "_enc") and the CA certificates: those under caEntryAlias, or without
	 * it those whose O= is the O= of the user certificate's issuer.
	 */
	protected void setFromKeyStore(CMPContext ctx, KeyStore ks, String entryAlias, String entryPass, String caEntryAlias)
			throws CMPException {
		try {
			if (entryAlias != null && entryPass != null && ks.isKeyEntry(entryAlias)) {
				// The casts rely on the store handing back X509CertImpl, as the LordaraPKCS12
				// store does.
				X509CertImpl cert = (X509CertImpl) ks.getCertificate(entryAlias);
				ctx.setUserAlias(entryAlias);
				ctx.setOldSignCertificate(cert);
				ctx.setSenderKID(new SubjectKeyIdentifier(cert.getExtensionValue(SubjectKeyIdentifier.OID)).getKID());
				ctx.setSender(new GeneralName("DN:" + cert.getSubjectDN().getName()));
				ctx.setOldSignPubKey(cert.getPublicKey());
				ctx.setOldSignPrivKey((PrivateKey) ks.getKey(entryAlias, entryPass.toCharArray()));
				// The encryption key pair is optional and is read only when entryAlias plus "_enc"
				// is a key entry.
				if (ks.isKeyEntry(entryAlias + ENC_CERT_SURFIX)) {
					Certificate encCert = ks.getCertificate(entryAlias + ENC_CERT_SURFIX);
					ctx.setOldEncCertificate(encCert);
					ctx.setOldEncPubKey(encCert.getPublicKey());
					ctx.setOldEncPrivKey((PrivateKey) ks.getKey(entryAlias + ENC_CERT_SURFIX, entryPass.toCharArray()));
				}
				// Stops at the first certificate entry whose organization matches, in the store's
				// alias order; skipped entirely when caEntryAlias is given.
				for (Enumeration e = ks.aliases(); caEntryAlias == null && e.hasMoreElements();) {
					String alias = (String) e.nextElement();
					if (ks.isCertificateEntry(alias)
						&& organization(((X509CertImpl) ks.getCertificate(alias)).getSubjectDN().toString())
							.equals(organization(cert.getIssuerDN().toString())))
						caEntryAlias = alias;
				}
			}
			else if (caEntryAlias == null) {
				// No usable key entry and no CA alias leaves nothing to read.
				throw new CMPException(3, "no such key or cerfiticate entry");
			}
			// A caEntryAlias that isn't a certificate entry sets no CA data and raises nothing.
			if (caEntryAlias != null && ks.isCertificateEntry(caEntryAlias)) {
				X509CertImpl signCert = (X509CertImpl) ks.getCertificate(caEntryAlias);
				ctx.setIssuerSignCert(signCert);
				ctx.setRecipientDN(signCert.getSubjectDN().toString());
				ctx.setRecipientKID(new SubjectKeyIdentifier(signCert.getExtensionValue(SubjectKeyIdentifier.OID)).getKID());
				Certificate encCert = ks.getCertificate(caEntryAlias + ENC_CERT_SURFIX);
				// The CA encryption certificate must be stored under the CA alias plus "_enc".
				if (encCert == null)
					throw new CMPException(3, "no encryption CA cert!");
				ctx.setIssuerEncCert(encCert);
				ctx.setCAAlias(caEntryAlias);
			}
		}
		catch (CMPException ce) {
			throw ce;
		}
		catch (Exception e) {
			throw new CMPException(3, "fail to retrive key pair from keystore[" + e.toString() + "]");
		}
	}

	/**
	 * Returns the upper-cased text between "O=" and the next comma of a DN.
	 */
	private static String organization(String dn) {
		// Example: "CN=u1, O=orgA, C=KR" gives "ORGA". With O= last, no comma follows and
		// substring throws, which setFromKeyStore turns into category 3.
		int start = dn.indexOf("O=");
		return dn.substring(start + 2, dn.indexOf(",", start)).toUpperCase();
	}
}

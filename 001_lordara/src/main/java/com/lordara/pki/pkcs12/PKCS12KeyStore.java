/*
 * Implements a KeyStoreSpi for PKCS12 by forwarding each call to the JDK's PKCS12 KeyStore in
 * store, changing only what passes through: private keys carry their PKCS#8 attributes into entry
 * attributes on write and get them back on read, and certificates are re-parsed on read.
 * engineLoad must run before anything else, since it alone loads the inner store.
 */
package com.lordara.pki.pkcs12;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.useful.Attribute;
import com.lordara.pkcs.pkcs8.PrivateKeyInfo;
import com.lordara.provider.crypto.rsa.RSAPrivateCrtKeyImpl;
import com.lordara.x509.X509CertImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PKCS12Attribute;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * A PKCS#12 key store kept by the JDK's. Certificates come back as X509CertImpl. The PKCS#8
 * attributes of a private key are also stored as attributes of its entry, and an RSA key comes
 * back as an RSAPrivateCrtKeyImpl that carries them again.
 */
public class PKCS12KeyStore extends KeyStoreSpi {

	/**
	 * The entry attributes the JDK sets itself: friendlyName and localKeyId.
	 */
	private static final String[] OWN_ATTRIBUTES = { "1.2.840.113549.1.9.20", "1.2.840.113549.1.9.21" };

	private KeyStore store;

	public PKCS12KeyStore() throws KeyStoreException, NoSuchProviderException {
		// Naming SUN picks the JDK implementation; looking up PKCS12 by type alone could resolve
		// to this class, which LordaraPKCS12Provider registers under the same name.
		store = KeyStore.getInstance("PKCS12", "SUN");
	}

	public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
		try {
			// Certificate entries and unknown aliases give null.
			if (!store.isKeyEntry(alias))
				return null;
			KeyStore.Entry entry = store.getEntry(alias, new KeyStore.PasswordProtection(password));
			// Entries of another kind, such as secret keys, are read the plain way.
			if (!(entry instanceof KeyStore.PrivateKeyEntry))
				return store.getKey(alias, password);
			PrivateKey key = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
			if (!key.getAlgorithm().equals("RSA"))
				return key;
			// The info starts with the attributes already inside the key's PKCS#8 encoding; entry
			// attributes are appended to them.
			PrivateKeyInfo info = new PrivateKeyInfo(key);
			for (Iterator i = entry.getAttributes().iterator(); i.hasNext();) {
				PKCS12Attribute attr = (PKCS12Attribute) i.next();
				// The two JDK-set attributes are dropped so they never enter the key encoding.
				if (!attr.getName().equals(OWN_ATTRIBUTES[0]) && !attr.getName().equals(OWN_ATTRIBUTES[1])) {
					Attribute a = new Attribute();
					a.decode(new DERDecoder(attr.getEncoded()));
					info.addAttribute(a);
				}
			}
			// Re-encoding the info hands the merged attributes to the new key through its
			// encoding.
			return new RSAPrivateCrtKeyImpl(info.getEncoded());
		} catch (UnrecoverableEntryException e) {
			throw new UnrecoverableKeyException(e.getMessage());
		} catch (KeyStoreException | ASN1Exception e) {
			// This method cannot declare these checked exceptions; a KeyStoreException arises, for
			// instance, when the inner store was never loaded.
			throw new ProviderException(e);
		}
	}

	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		// Secret and other non-private keys are stored unchanged.
		if (!(key instanceof PrivateKey)) {
			store.setKeyEntry(alias, key, password, chain);
			return;
		}
		Set attrs = new HashSet();
		try {
			// Attributes are read from the key's getEncoded output and converted one by one
			// through their DER form.
			Vector list = new PrivateKeyInfo((PrivateKey) key).getAttributes();
			for (int i = 0; i < list.size(); i++)
				attrs.add(new PKCS12Attribute(((Attribute) list.elementAt(i)).getEncoded()));
		} catch (ASN1Exception e) {
			throw new KeyStoreException(e);
		}
		// PrivateKeyEntry rejects a null or empty chain, or one whose first certificate's key
		// algorithm differs, with an unchecked exception.
		store.setEntry(alias, new KeyStore.PrivateKeyEntry((PrivateKey) key, chain, attrs),
			new KeyStore.PasswordProtection(password));
	}

	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		store.setKeyEntry(alias, key, chain);
	}

	public Certificate engineGetCertificate(String alias) {
		try {
			return toCertImpl(store.getCertificate(alias));
		} catch (KeyStoreException e) {
			throw new ProviderException(e);
		}
	}

	public Certificate[] engineGetCertificateChain(String alias) {
		try {
			Certificate[] chain = store.getCertificateChain(alias);
			// Elements are replaced in the array the inner store returned.
			for (int i = 0; chain != null && i < chain.length; i++)
				chain[i] = toCertImpl(chain[i]);
			return chain;
		} catch (KeyStoreException e) {
			throw new ProviderException(e);
		}
	}

	/**
	 * Null passes through, so unknown aliases still give null; an X509CertImpl is returned as is.
	 */
	private static Certificate toCertImpl(Certificate cert) {
		try {
			return (cert == null || cert instanceof X509CertImpl) ? cert : new X509CertImpl(cert.getEncoded());
		} catch (CertificateException e) {
			throw new ProviderException(e);
		}
	}

	public Date engineGetCreationDate(String alias) {
		try {
			return store.getCreationDate(alias);
		} catch (KeyStoreException e) {
			throw new ProviderException(e);
		}
	}

	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		store.setCertificateEntry(alias, cert);
	}

	public void engineDeleteEntry(String alias) throws KeyStoreException {
		store.deleteEntry(alias);
	}

	/**
	 * Like the other query methods here, this maps the inner store's KeyStoreException, raised
	 * when it is not loaded, to ProviderException.
	 */
	public Enumeration engineAliases() {
		try {
			return store.aliases();
		} catch (KeyStoreException e) {
			throw new ProviderException(e);
		}
	}

	public boolean engineContainsAlias(String alias) {
		try {
			return store.containsAlias(alias);
		} catch (KeyStoreException e) {
			throw new ProviderException(e);
		}
	}

	public int engineSize() {
		try {
			return store.size();
		} catch (KeyStoreException e) {
			throw new ProviderException(e);
		}
	}

	public boolean engineIsKeyEntry(String alias) {
		try {
			return store.isKeyEntry(alias);
		} catch (KeyStoreException e) {
			throw new ProviderException(e);
		}
	}

	public boolean engineIsCertificateEntry(String alias) {
		try {
			return store.isCertificateEntry(alias);
		} catch (KeyStoreException e) {
			throw new ProviderException(e);
		}
	}

	public String engineGetCertificateAlias(Certificate cert) {
		try {
			return store.getCertificateAlias(cert);
		} catch (KeyStoreException e) {
			throw new ProviderException(e);
		}
	}

	public void engineStore(OutputStream out, char[] password) throws IOException, NoSuchAlgorithmException,
			CertificateException {
		try {
			store.store(out, password);
		} catch (KeyStoreException e) {
			// engineStore cannot declare KeyStoreException, so it is wrapped as IOException.
			throw new IOException(e);
		}
	}

	public void engineLoad(InputStream in, char[] password) throws IOException, NoSuchAlgorithmException,
			CertificateException {
		// A null stream gives an empty store, as PKICMP_YesSign loads it.
		store.load(in, password);
	}
}

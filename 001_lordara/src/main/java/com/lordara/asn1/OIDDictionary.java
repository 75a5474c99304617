package com.lordara.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The names of OIDs, as the providers look algorithms up. An OID has one name and may have
 * aliases; names are matched without regard to case.
 */
public final class OIDDictionary {

	/**
	 * OID to name.
	 */
	private static Hashtable names = new Hashtable();

	/**
	 * Lower-case name or alias to OID.
	 */
	private static Hashtable oids = new Hashtable();

	static {
		// The first name of each list is what getName returns; every name in the list, the first
		// included, maps back to the OID.
		add("1.3.14.3.2.26", "SHA1,SHA-1");
		add("2.16.840.1.101.3.4.2.1", "SHA256,SHA-256");
		add("2.16.840.1.101.3.4.2.2", "SHA384,SHA-384");
		add("2.16.840.1.101.3.4.2.3", "SHA512,SHA-512");
		add("1.2.840.113549.1.1.1", "RSA,rsaEncryption");
		add("1.2.840.113549.1.1.5", "SHA1withRSA");
		add("1.2.840.113549.1.1.11", "SHA256withRSA");
		add("1.2.840.113549.1.1.12", "SHA384withRSA");
		add("1.2.840.113549.1.1.13", "SHA512withRSA");
		add("1.2.840.10040.4.1", "DSA");
		add("1.2.840.10045.2.1", "EC");
		add("1.2.840.10046.2.1", "DH");
		add("1.2.410.200004.1.21", "KCDSA");
		add("1.2.410.200004.1.4", "SEED/CBC,SEEDcbc");
		add("1.2.840.113549.3.7", "DESede");
		add("1.2.410.200004.1.15", "PBEWithSHA1AndSEED");
	}

	private OIDDictionary() {
	}

	/**
	 * Adds the entries of a properties resource, read relative to cls, whose lines are
	 * OID=name[,alias...].
	 */
	public static synchronized void loadDictionary(Class cls, String resource) throws IOException {
		InputStream in = cls.getResourceAsStream(resource);
		if (in == null)
			throw new IOException("Resource not found: " + resource);
		Properties table = new Properties();
		try {
			// Properties keys are the OIDs; dots need no escaping in keys.
			table.load(in);
		} finally {
			in.close();
		}
		for (Enumeration e = table.propertyNames(); e.hasMoreElements();) {
			String oid = (String) e.nextElement();
			// Later entries replace the name of an OID already present, and an alias already in
			// use moves to the new OID. Earlier aliases of a replaced OID remain.
			add(oid, table.getProperty(oid));
		}
	}

	/**
	 * Returns the OID of a name or alias, or null for an unknown name.
	 */
	public static String getOIDbyName(String name) {
		// Names are stored lower-cased in add, so lookup ignores case. Each Hashtable get is
		// synchronized, so lookups may run while loadDictionary adds.
		return (name == null) ? null : (String) oids.get(name.toLowerCase());
	}

	/**
	 * Returns the name of an OID, or the OID itself if it has none.
	 */
	static String getName(String oid) {
		String name = (oid == null) ? null : (String) names.get(oid);
		return (name != null) ? name : oid;
	}

	private static synchronized void add(String oid, String nameList) {
		String[] list = nameList.split(",");
		// Names and aliases are trimmed, so "SHA1, SHA-1" works as well as "SHA1,SHA-1".
		names.put(oid, list[0].trim());
		for (int i = 0; i < list.length; i++)
			oids.put(list[i].trim().toLowerCase(), oid);
	}
}

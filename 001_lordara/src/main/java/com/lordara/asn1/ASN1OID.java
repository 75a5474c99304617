package com.lordara.asn1;

/**
 * An OBJECT IDENTIFIER value, held in dotted-decimal form.
 */
public class ASN1OID {

	private String oid;

	/**
	 * Constructs an empty OID, to be filled with set.
	 */
	public ASN1OID() {
		oid = "";
	}

	/**
	 * Constructs an OID.
	 * @param oid a dotted-decimal OID or a name of the OIDDictionary.
	 */
	public ASN1OID(String oid) {
		set(oid);
	}

	/**
	 * Returns the dotted-decimal form.
	 */
	public String get() {
		return oid;
	}

	/**
	 * Returns the dictionary name of this OID, or the dotted-decimal form if it has none.
	 */
	public String getName() {
		return OIDDictionary.getName(oid);
	}

	public void set(ASN1OID oid) {
		this.oid = oid.oid;
	}

	/**
	 * Sets from a dotted-decimal OID or a name of the OIDDictionary; an unknown name is kept as
	 * it is.
	 */
	public void set(String oid) {
		// A dotted OID skips the lookup. A name not in the dictionary is kept as given and later
		// fails isOID, so it cannot be encoded.
		String byName = isOID(oid) ? null : OIDDictionary.getOIDbyName(oid);
		this.oid = (byName != null) ? byName : oid;
	}

	/**
	 * Tells whether s is a dotted-decimal OID.
	 */
	public static boolean isOID(String s) {
		// At least two arcs of decimal digits, so a single arc such as "1" is rejected; no signs
		// or spaces are allowed.
		return s != null && s.matches("[0-9]+(\\.[0-9]+)+");
	}

	public boolean equals(Object o) {
		// Compares the dotted forms only; an OID set to null equals no other OID.
		return (o instanceof ASN1OID) && oid != null && oid.equals(((ASN1OID) o).oid);
	}

	public int hashCode() {
		return (oid == null) ? 0 : oid.hashCode();
	}

	public String toString() {
		return oid;
	}
}

package com.lordara.asn1;

/**
 * Tags are single identifier octets: the class in bits 0xC0, the constructed flag 0x20 and
 * the tag number in bits 0x1F.
 */
public final class ASN1Tag {

	private ASN1Tag() {
	}

	/**
	 * Returns the primitive context-specific tag [n].
	 */
	public static int makeContextTag(int n) {
		// n must be 0 to 30: 31 marks a multi-octet tag, and larger values spill into the class
		// bits.
		return 0x80 | n;
	}

	/**
	 * Returns the constructed context-specific tag [n].
	 */
	public static int makeExplicitTag(int n) {
		return 0xA0 | n;
	}

	public static int getTagClass(int tag) {
		return tag & 0xC0;
	}

	public static int getTagNumber(int tag) {
		return tag & 0x1F;
	}

	/**
	 * Tells whether two tags have the same class and number; the constructed flag is ignored,
	 * so the universal number 16 matches the SEQUENCE octet 0x30.
	 */
	static boolean matches(int tag, int expected) {
		// 0xDF clears only the constructed bit 0x20 of the difference.
		return ((tag ^ expected) & 0xDF) == 0;
	}
}

package com.lordara.asn1;

/**
 * An ASN.1 BIT STRING: its content octets and the number of unused bits in the last octet.
 */
public class ASN1BitString {

	/**
	 * Package-private so DEREncoder can write it as the first content octet.
	 */
	int unusedBits;
	private byte[] bytes;

	/**
	 * Constructs an empty bit string.
	 */
	public ASN1BitString() {
		this(0, new byte[0]);
	}

	/**
	 * Constructs a bit string.
	 * @param unusedBits the unused bits of the last octet, 0 to 7.
	 * @param bytes the content octets.
	 */
	public ASN1BitString(int unusedBits, byte[] bytes) {
		this.unusedBits = unusedBits;
		this.bytes = bytes;
	}

	/**
	 * Constructs a bit string from flags, bit i being flags[i], first bit first.
	 * @param bits the flags.
	 * @param namedBits true for a named bit list, whose trailing zero bits are left out as DER
	 *        requires.
	 */
	public ASN1BitString(boolean[] bits, boolean namedBits) {
		int n = bits.length;
		if (namedBits) {
			// With namedBits, trailing false flags are dropped; all false gives no octets and no
			// unused bits.
			while (n > 0 && !bits[n - 1])
				n--;
		}
		bytes = new byte[(n + 7) / 8];
		for (int i = 0; i < n; i++) {
			if (bits[i])
				bytes[i / 8] |= (byte) (0x80 >>> (i % 8));
		}
		// Example: 10 bits need 2 octets, leaving 16 - 10 = 6 unused bits.
		unusedBits = bytes.length * 8 - n;
	}

	/**
	 * Returns the content octets, without the unused-bits octet.
	 */
	public byte[] getAsByteArray() {
		return bytes;
	}

	/**
	 * Replaces the content with whole octets.
	 */
	public void setByteArray(byte[] b) {
		bytes = b;
		unusedBits = 0;
	}

	/**
	 * Returns one flag a bit, first bit first; its length is the number of bits.
	 */
	public boolean[] getAsBooleanArray() {
		// The unused bits of the last octet are not returned, whatever their value.
		boolean[] bits = new boolean[bytes.length * 8 - unusedBits];
		for (int i = 0; i < bits.length; i++)
			bits[i] = (bytes[i / 8] & (0x80 >>> (i % 8))) != 0;
		return bits;
	}
}

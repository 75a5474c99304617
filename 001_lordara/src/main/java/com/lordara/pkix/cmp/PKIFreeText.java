package com.lordara.pkix.cmp;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.useful.ASN1Object;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Represents the following ASN.1 structure:
 * <pre>
 * PKIFreeText ::= SEQUENCE SIZE (1..MAX) OF UTF8String
 * </PRE>
 */
public class PKIFreeText extends ASN1Object
{
	/**
	 * Holds only String elements; length, getAllTexts, encode and toString cast every entry to
	 * String.
	 */
	Vector texts = new Vector(4);
	
	public PKIFreeText () { }

	/**
	 * Returns all texts in enumeration.
	 */
	public Enumeration elements ()
	{
		return texts.elements();
	}

	/**
	 * Adds new text.
	 */
	public void add ( String s )
	{
		// modified is a field of ASN1Object that marks this object as changed.
		modified = true;
		texts.addElement(s);
	}

	/**
	 * Removes all texts.
	 */
	public void clear ()
	{
		texts.removeAllElements();
		modified = true;
	}

	/**
	 * Returns the number of text.
	 */
	public int size ()
	{
		return texts.size();
	}

	/**
	 * Returns total length of the text.
	 */
	public int length ()
	{
		int len = 0;
		for ( int i =0; i < texts.size(); i++ ){
			String s = (String)texts.elementAt(i);
			len += s.length();
		}
		return len;
	}

	/**
	 * Returns all texts as an array, or null if there is none.
	 */
	public String [] getAllTexts ()
	{
		int size = texts.size();
		// The empty case returns null, not an empty array, so callers must check.
		if ( size <= 0 )
			return null;
		String tmp[] = new String[size];
		for ( int i = 0; i < texts.size(); i++ ){
			tmp[i] = (String)texts.elementAt(i);
		}

		return tmp;
	}

	/**
	 * Earlier texts are removed so a decode replaces the contents instead of appending.
	 */
	public void decode(ASN1Decoder dec) throws ASN1Exception {
		texts.removeAllElements();
		int id = dec.decodeSequenceOf();
		while ( !dec.endOf(id) ) {
			// Accepts strings that are not valid UTF-8 by treating them as EUC-KR, so received
			// text that is not UTF-8 can still be read.
			String str = dec.decodeUTF8StringBadEncoding("EUC-KR");
			texts.addElement( str );
		}
	}


	public void encode(ASN1Encoder enc) throws ASN1Exception {
		// An empty list encodes as an empty sequence, although the type requires at least one
		// text.
		int id = enc.encodeSequenceOf();
		for ( int i = 0; i < texts.size(); i++ ) {
			String str = (String)texts.elementAt(i);
			enc.encodeUTF8String(str);
		}
		enc.endOf(id);
	}

	public String toString ()
	{
		// Each text is followed by a newline, including the last; an empty list gives "".
		StringBuffer buf = new StringBuffer(80);
		for ( int i = 0; i < texts.size(); i++){
			String str = (String)texts.elementAt(i);
			buf.append(str);
			buf.append('\n');
		}
		
		return new String(buf);
	}
}

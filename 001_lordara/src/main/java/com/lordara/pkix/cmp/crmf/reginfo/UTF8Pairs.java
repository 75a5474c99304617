/*
 * Holds registration info as a Properties table and converts it to and from a single UTF8String.
 * encode builds the string once from the table and reuses it until put changes a pair; decode
 * reads the string and rebuilds the table from it. Each pair is written as name, '?', the escaped
 * value, then a closing '%'.
 */
package com.lordara.pkix.cmp.crmf.reginfo;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.useful.ASN1Object;

import java.util.Enumeration;
import java.util.Properties;

/**
 * Registration info as name/value pairs in one UTF8String.
 *
 */
public class UTF8Pairs extends ASN1Object implements PKIXRegInfo {
	/**
	 * The live pairs. The Properties constructor keeps the caller's object itself, so later
	 * changes made through that reference show up here, though only put clears the cached string.
	 */
	Properties props;
	/**
	 * Cached wire form. When it is null, encode must first rebuild it from props.
	 */
	String encodedPairs;
	
	public UTF8Pairs() {
		modified = true;
		props = new Properties();
	}

	public UTF8Pairs(Properties props) {
		modified = true;
		this.props = props;
	}
	
	public UTF8Pairs(String name, String val) {
		this();
		props.put(name, val);
	}
	
	public String put(String name, String val) {
		modified = true;
		encodedPairs = null;
		// Clearing the cache before storing makes the next encode pick up the change. Returns the
		// previous value, or null.
		return (String)props.put(name, val);
	}
	
	public String get(String name) {
		return props.getProperty(name);
	}
	
	public void encode(ASN1Encoder enc) throws ASN1Exception {
		if (encodedPairs == null)
			encodePairs();
		enc.encodeUTF8String(encodedPairs);
	}
	
	public void decode(ASN1Decoder dec) throws ASN1Exception {
		encodedPairs = dec.decodeUTF8String();
		decodePairs();
	}
	
	private void encodePairs() {
		StringBuffer buf = new StringBuffer(128);
		// Pairs come out in the order the Properties enumeration gives, not the order in which
		// they were put.
		Enumeration e = props.propertyNames();
		
		while (e.hasMoreElements()) {
			String key = (String)e.nextElement();
			String val = props.getProperty(key);
			buf.append(key);
			buf.append('?');
			// Only the value is escaped: '%' is doubled and '?' becomes %3F, so a value never adds
			// a bare '?' that decoding would take as a separator.
			for (int i=0; i < val.length(); i++) {
				char c = val.charAt(i);
				switch (c) {
					case '%':
						buf.append("%%");
						continue;
					case '?':
						buf.append("%3F");
						continue;
					default:
						buf.append(c);
				}
			}
			// Example: {a="x?y"} gives a?x%3Fy%.
			buf.append('%');
		}
		encodedPairs = new String(buf);
	}
	
	/**
	 * Replaces all current pairs. Non-empty input with no '?' at all throws ASN1Exception.
	 */
	private void decodePairs() throws ASN1Exception {
		props.clear();
		// no pairs encode as the empty string
		if (encodedPairs.length() == 0)
			return;
		int ns = 0;
		int ne, vs, ve;
		
		do {
			// Get the name
			ne = encodedPairs.indexOf('?', ns);
			if (ne < 0)
				throw new ASN1Exception("Invalid RegInfo.UTF8Pairs");
			String name = encodedPairs.substring(ns, ne);
			
			// Get the value
			vs = ne+1;
			// The next '?' lies in the following pair's name, and the last '%' before it ends this
			// value. When there is no further '?', the value ends at the final character.
			ve = encodedPairs.indexOf('?', vs);
			if (ve < 0)
				ve = encodedPairs.length()-1;
			else {
				ve = encodedPairs.lastIndexOf('%', ve);
				if (ve < 0)
					throw new ASN1Exception("Invalid RegInfo.UTF8Pairs");
			}
			// "%3F" and "%%" are turned back into '?' and '%'.
			StringBuffer val = new StringBuffer(ve - vs);
			// Tracing a?x%3Fy%: vs=2 and ve=7; at i=3 the text matches %3F and i jumps to 5,
			// giving x?y.
			for (int i = vs; i < ve; i++) {
				char c = encodedPairs.charAt(i);
				if (encodedPairs.startsWith("%3F", i)) {
					c = '?';
					i += 2;
				} else if (c == '%') {
					// Any other '%' skips the next char and appends the '%' itself, so %% becomes
					// %.
					i++;
				}
				val.append(c);
			}
			props.put(name, val.toString());
			// Resumes just past the closing '%'. For a?1%b?2% the second pass starts at index 4,
			// on b.
			ns = ve+1;
			
		} while (ns < encodedPairs.length());
	}
}

/*
 * Converts a Date to and from the X.509 Time CHOICE. encode picks the form by the year in UTC.
 * decode reads GeneralizedTime directly; otherwise it requires UTCTime and parses it with a
 * century window starting at 1950, so both directions agree. time must be set before encode.
 */
package com.lordara.asn1.useful;

import com.lordara.asn1.ASN1Any;
import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Time ::= CHOICE { utcTime UTCTime, generalTime GeneralizedTime }: UTCTime for the years 1950
 * to 2049, GeneralizedTime otherwise.
 */
public class Time extends ASN1Object {

	private static final int UTC_TIME = 23;
	private static final int GENERALIZED_TIME = 24;

	private Date time;

	public Time() {
	}

	public Time(Date d) {
		time = d;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date d) {
		modified = true;
		time = d;
	}

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.setTime(time);
		int year = cal.get(Calendar.YEAR);
		// For example, 2049-12-31 23:59:59 UTC is written as UTCTime 491231235959Z, while any
		// instant in 2050 is written as GeneralizedTime.
		if (year < 1950 || year > 2049) {
			enc.encodeGeneralizedTime(time);
		} else {
			ASN1Any utc = new ASN1Any();
			utc.setString(format("yyMMddHHmmss'Z'").format(time), UTC_TIME);
			enc.encodeAny(utc);
		}
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		modified = true;
		if (dec.peekNextTag() == GENERALIZED_TIME) {
			time = dec.decodeGeneralizedTime();
			return;
		}
		ASN1Any utc = dec.decodeAny();
		// getValue returns the complete encoding, so byte 0 is the tag; any tag other than 23 is
		// rejected.
		if (utc.getValue()[0] != UTC_TIME)
			throw new ASN1Exception("Invalid Time");
		String s = utc.getValueAsString();
		try {
			// Two-digit years 50 to 99 are 1950 to 1999.
			SimpleDateFormat f = format("yyMMddHHmmss'Z'");
			Calendar start = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			start.clear();
			start.set(1950, 0, 1);
			// With this window, "491231235959Z" parses to 2049 and "500101000000Z" to 1950.
			f.set2DigitYearStart(start.getTime());
			time = f.parse(s);
		} catch (ParseException e) {
			throw new ASN1Exception(e);
		}
	}

	private static SimpleDateFormat format(String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Non-lenient parsing rejects fields such as month 13 instead of rolling them into the
		// next year.
		f.setLenient(false);
		return f;
	}
}

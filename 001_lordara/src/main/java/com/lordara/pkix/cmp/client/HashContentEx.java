/*
 * Gives HashContent a DER form: a SEQUENCE holding the idn as a PrintableString, followed by
 * random bytes as a BIT STRING. One constructor takes the values directly, and the other runs
 * decode on DER bytes. encode writes the two fields in the order decode reads them, and getEncoded
 * runs encode through a fresh DEREncoder.
 */
package com.lordara.pkix.cmp.client;

import com.lordara.asn1.ASN1BitString;
import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.HashContent;

/**
 * HashContent encoded as a SEQUENCE of an idn (PrintableString) and random bits (BIT STRING).
 */
public class HashContentEx extends HashContent
    implements ASN1Type
{

    private ASN1BitString randomBits;

    public HashContentEx(byte[] random, String idn)
    {
        setIdn(idn);
        randomBits = new ASN1BitString();
        randomBits.setByteArray(random);
    }

    public HashContentEx(byte[] encBytes)
        throws ASN1Exception
    {
        // Any ASN1Exception from decoding propagates out of the constructor.
        this.decode(new DERDecoder(encBytes));
    }
     
    public void decode(ASN1Decoder dec) 
        throws ASN1Exception
    {
        // pp marks where the SEQUENCE began and is passed to endOf to close it; the idn must be
        // read before the bit string.
        int pp = dec.decodeSequence();

        setIdn(dec.decodePrintableString());
        randomBits = dec.decodeBitString();

        dec.endOf(pp);
    }   

    @Override
    public void encode(ASN1Encoder enc) 
        throws ASN1Exception
    {
        int pp = enc.encodeSequence();

        enc.encodePrintableString(getIdn());
        enc.encodeBitString(randomBits);

        enc.endOf(pp);
    }
  
    public byte[] getEncoded() 
        throws ASN1Exception
    {
        DEREncoder enc = new DEREncoder();
        encode(enc);
        return enc.toByteArray();
    }

    @Override
    public byte[] getRandom() 
    {
        return randomBits.getAsByteArray();
    }

    public void setRandom(byte[] random) 
    {
        // Overwrites the bytes of the existing bit string instead of creating a new one.
        randomBits.setByteArray(random);
    }
}

package com.lordara.pkix.cmp.crmf.control;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.useful.ASN1Object;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A basic control to be used to publish a certificate.
 * This is applied mostly when the CA publishes the new certificate
 * it issues to a directory through its chosen media.
 * You could choose several single publication informations and
 * put in the list with arbitrary sequence.
 * For instance, see <code>SinglePubInfo</code>.
 *
 *
 *
 * <pre>
 *  id-regCtrl-pkiPublicationInfo OBJECT IDENTIFIER ::= { id-regCtrl 2 }
 *  PKIPublicationInfo ::= SEQUENCE {
 *         action     INTEGER {
 *                        dontPublish (0),
 *                        pleasePublish (1) },
 *         pubInfos  SEQUENCE SIZE (1..MAX) OF SinglePubInfo OPTIONAL }
 * </pre>
 */
public class PKIPublicationInfo
  extends ASN1Object
  implements PKIXControl
{
    /**
     * Constant that indicates do not publish a certificate.
     */
    public static final int DONT_PUBLISH = 0;
    /**
     * Constant that indicates do publish a certificate.
     */
    public static final int PLZ_PUBLISH = 1;

    private int action = DONT_PUBLISH;
    /**
     * Initial capacity 4; the list grows as needed.
     */
    private Vector pinfos = new Vector(4);

    public PKIPublicationInfo()
    {
    }

    /**
     * Creates a PKIPublicationInfo from its DER encoded value.
     * @param data the encoded value in byte[].
     * @exception ASN1Exception the specified data could not be decoded.
     */
    public PKIPublicationInfo(byte[] data)
      throws ASN1Exception
    {
        try {
            DERDecoder dec = new DERDecoder(data);
            decode(dec);
            // The input is cloned and cached as the encoding, so a decoded object re-encodes to
            // exactly these bytes until it is changed.
            this.encoded = data.clone();
            this.modified = false;
        }
        catch(Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Sets the action flag of this PKIPublicationInfo.
     * @param act <code>DONT_PUBLISH</code> or <code>PLZ_PUBLISH</code>.
     */
    public void setAction(int act) {
	this.modified = true;
	action = act;
    }

    /**
     * Returns the action flag of this PKIPublicationInfo.
     * @return <code>DONT_PUBLISH</code> if this flag is set to
     *         <code>DONT_PUBLISH</code> or <code>PLZ_PUBLISH</code>
     *         otherwise.
     */
    public int getAction() {
	return action;
    }

    /**
     * Removes all the single publication informations.
     */
    public void clear() {
	this.modified = true;
	pinfos.removeAllElements();
    }

    /**
     * Returns the count (size) of the list.
     * @return the count of publication informations.
     */
    public int size() {
	return pinfos.size();
    }

    /**
     * Returns the iteration of publication informations.
     * @return the iteration.
     */
    public Enumeration elements() {
	return pinfos.elements();
    }

    /**
     * Returns the single publication information at given index.
     * @param i the index of the publication information wanted.
     * @return the publication information, <code>null</code> if not found.
     */
    public SinglePubInfo getPubInfo(int i) {
	// An out of range index returns null instead of throwing.
	if(i >= 0 && i <= pinfos.size()-1)
	    return (SinglePubInfo)pinfos.elementAt(i);
	return null;
    }

    /**
     * Adds a single publication informatin. And we change the action of
     * this PKIPublicationInfo automatically with the flag of
     * <code>PLZ_PUBLISH</code>.
     * @param spi the single publication information (SinglePubInfo).
     */
    public void add(SinglePubInfo spi) {
	this.modified = true;
        // Adding any entry switches the action to PLZ_PUBLISH, because pubInfos is written only
        // when publishing is requested.
        action = PLZ_PUBLISH;
        pinfos.addElement(spi);
    }

    /**
     * For your convinience, a method for setting a single publication
     * information. In this method, the SinglePubInfo for the location
     * is ignored. The auto-generated SinglePubInfo will be added to the
     * list, whose method is given.
     * @param method the method for the publication.
     */
    public void add(int method) {
	this.modified = true;
	action = PLZ_PUBLISH;
	pinfos.addElement(new SinglePubInfo(method));
    }

    /**
     * Convinient method for setting a single publication information.
     * In this method, the location of the SinglePubInfo can be given
     * as a URI.
     */
    public void add(int method, String uri) {
	this.modified = true;
	action = PLZ_PUBLISH;
	pinfos.addElement(new SinglePubInfo(method, uri));
    }

    /**
     * Encode this PKIPublicationInfo with the specified ASN1Encoder.
     * @param enc the specified ASN1Encoder.
     */
    public void encode(ASN1Encoder enc)
      throws ASN1Exception
    {
	int id = enc.encodeSequence();
	enc.encodeInteger(action);
	// pubInfos is left out when the action is DONT_PUBLISH or the list is empty, which keeps the
	// SIZE (1..MAX) rule; entries added while DONT_PUBLISH is set are kept but not encoded.
	if (action != DONT_PUBLISH && pinfos.size() > 0) {
	    int sub = enc.encodeSequenceOf();
	    for (int i = 0; i < pinfos.size(); i++) {
		SinglePubInfo spi =
		  (SinglePubInfo)pinfos.elementAt(i);
		enc.encodeAny(spi.getEncoded());
	    }
	    enc.endOf(sub);
	}
	enc.endOf(id);
    }

    /**
     *  Decode this PKIPublicationInfo from the specified ASN1Decoder.
     * @param dec the specified ASN1Decoder.
     */
    public void decode(ASN1Decoder dec)
      throws ASN1Exception
    {
	int id = dec.decodeSequence();
	action = dec.decodeIntegerAsInt();
	// 16 is the SEQUENCE tag of the optional pubInfos
	if (!dec.nextIsOptional(16)) {
	    int sub = dec.decodeSequenceOf();
	    while(!dec.endOf(sub)) {
		SinglePubInfo spi = new SinglePubInfo();
		spi.decode(dec);
		// Decoded entries are appended to any entries already held, so decoding into a used object
		// keeps the old ones.
		pinfos.addElement(spi);
	    }
	}
	else {
	    // When pubInfos is absent the list is emptied so no stale entries remain.
	    pinfos.removeAllElements();
	}
	dec.endOf(id);
    }

    // Rethrows the given throwable unchanged, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

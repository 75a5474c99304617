package com.lordara.pkix.cmp;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.DEREncoder;

import java.util.Enumeration;

/**
 * The PKI status information.
 */
public class PKIStatusInfo implements ASN1Type
{
    private int status;
    private PKIFreeText ststr = new PKIFreeText();
    private PKIFailureInfo failInfo = new PKIFailureInfo();


    /**
     * Constructs an empty PKIStatusInfo.
     */
    public PKIStatusInfo() { }



    /**
     * Constructs a PKIStatusInfo with binary data.
     * @param data the binary data.
     */
    public PKIStatusInfo(byte[] data) throws ASN1Exception {
        // Decoding happens in the constructor, so malformed data throws before the object exists.
        DERDecoder dec = new DERDecoder(data);
        decode(dec);
    }



    /**
     * Constructs a PKIStatusInfo.
     * @param status the PKI status.
     */
    public PKIStatusInfo(int status) {
        this.status = status;
    }



    /**
     * Gets the StatusString.
     * @return the StatusString.
     */
    public PKIFreeText getStatusString() {
        return ststr;
    }



    /**
     * Sets the StatusString.
     * @param ststr the StatusString.
     */
    public void setStatusString(PKIFreeText ststr) {
        this.ststr = ststr;
    }



    /**
     * Adds a entry to StatusString.
     * @param text a entry to be added.
     */
    public void addStatusString(String text) {
        ststr.add(text);
    }



    /**
     * Clears all StatusString information.
     */
    public void clearStatusString() {
        ststr.clear();
    }



    /**
     * Returns the number of StatusString entries.
     * @return the number of StatusString entries.
     */
    public int sizeStatusString() {
        return ststr.size();
    }



    /**
     * Returns an Enumeration of the texts in this StatusString.
     * @return an Enumeration of the texts.
     */
    public Enumeration statusStrings() {
        return ststr.elements();
    }



    /**
     * Returns all StatusString strings in a String array.
     * @return a String array.
     */
    public String[] getAllStatusString() {
        return ststr.getAllTexts();
    }



    /**
     * Gets the PKI status.
     * @return the PKI status.
     */
    public int getStatus() {
        return status;
    }



    /**
     * Sets the PKI status.
     * @param newStatus the PKI status.
     */
    public void setStatus(int newStatus) {
        status = newStatus;
    }



    /**
     * Returns the whether there is PKIFailureInfo or not.
     * @return true if there is PKIFailureInfo.
     */
    public boolean hasFailInfo() {
        return !failInfo.isClear();
    }



    /**
     * Tests the specific failure reason is included in this failure info.
     * @return true if the reason is set.
     */
    public boolean isAReason(int reason) {
        return failInfo.isAReason(reason);
    }



    /**
     * Sets the specific failure reason.
     * @param reason failure reason.
     */
    public void setFailInfo(int reason) {
        failInfo.setFailInfo(reason);
    }



    /**
     * Unsets the specific failure reason.
     * @param reason failure reason.
     */
    public void unsetFailInfo(int reason) {
        failInfo.unsetFailInfo(reason);
    }



    /**
     * Sets the failure info value.
     * @param pfi failure info.
     */
    public void setFailInfo(PKIFailureInfo pfi) {
        failInfo = pfi;
    }



    /**
     * The status is always written. StatusString and failInfo are omitted when empty, so an empty
     * PKIFreeText or a clear failure info never appears on the wire.
     */
    public void encode(ASN1Encoder enc) throws ASN1Exception {
        int id = enc.encodeSequence();
        enc.encodeInteger(status);

        if(ststr.size() > 0) {
            ststr.encode(enc);
        }

        if(!failInfo.isClear()) {
            failInfo.encode(enc);
        }

        enc.endOf(id);
    }



    /**
     * Gets the binary PKIStatusInfo data.
     * @return the binary data.
     */
    public byte[] getEncoded() throws ASN1Exception {
        DEREncoder enc = new DEREncoder();
        encode(enc);
        return enc.toByteArray();
    }



    /**
     * Both optional fields are tested in schema order, SEQUENCE first and then BIT STRING.
     * Swapping the checks would misread a message that carries only failInfo.
     */
    public void decode(ASN1Decoder dec) throws ASN1Exception {
        int id;

        id = dec.decodeSequence();
        status = dec.decodeIntegerAsInt();

        // 16: SEQUENCE
        if(dec.nextIsOptional(16)) {
            // Clearing on absence keeps strings from a previous decode of this object from
            // surviving.
            ststr.clear();
        } else {
            ststr.decode(dec);
        }


        // 3: BIT STRING
        if(dec.nextIsOptional(3)) {
            // Unsetting all bits makes hasFailInfo() return false when the field is absent.
            failInfo.unsetFailInfo();
        } else {
            failInfo.decode(dec);
        }

        dec.endOf(id);
    }

}

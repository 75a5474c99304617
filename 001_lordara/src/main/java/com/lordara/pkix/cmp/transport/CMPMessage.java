package com.lordara.pkix.cmp.transport;

import com.lordara.asn1.IllegalEncodingException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *
 *  This class implements CMP message data type.
 */
public abstract class CMPMessage 
{
	/**
	 * @see PKI_REQ
	 */
	public static final byte PKI_MSG = 0;
	/**
	 * @see PKI_MSG
	 */
	public static final byte PKI_REQ = 0;
	public static final byte POLL_REP = 1;
	public static final byte POLL_REQ = 2;
	/**
	 * @see FIN_REP
	 */
	public static final byte NEG_POLL_REP = 3;
	/**
	 * @see NEG_POLL_REP
	 */
	public static final byte FIN_REP = 3;
	public static final byte PARTIAL_MSG_REP = 4;
	/**
	 * @see PKI_REP
	 */
	public static final byte FINAL_MSG_REP = 5;
	/**
	 * @see FINAL_MSG_REP
	 */
	public static final byte PKI_REP = 5;
	public static final byte ERR_REP = 6;
	/**
	 * @see VERSION_PKIX_DRAFT
	 */
	public static final byte VERSION_RFC2510 = 0;
	/**
	 * @see VERSION_RFC2510
	 */
	public static final byte VERSION_PKIX_DRAFT = 10;
	
	/**
	 * The version of this message.  
	 */
	protected byte version;
	/**
	 * Flags of this message; bit 0 requests closing the connection.
	 */
	protected byte flag;
	/**
	 * @see PKI_REQ, POLL_REP, POLL_REQ, FIN_REP, PKI_REP, ERR_REP
	 */
	protected byte type;
	
	
	protected byte[] rawdata;
	
	
	/**
	 * Gets the type of this message.
	 * @see PKI_REQ, POLL_REP, POLL_REQ, FIN_REP, PKI_REP, ERR_REP
	 */
	public final byte getMessageType() {
		return type;
	}
	/**
	 * Gets a flag of connection close.
	 */
	public final boolean shouldClose() {
		// Only bit 0 is tested; other flag bits are ignored.
		if ((flag & 0x01) != 0)
			return true;
		else 
			return false;
	}
	/**
	 * Sets a flag of connection close.
	 */
	public final void setConnectionClose() {
		// Replaces the whole flag byte, so any other bits set earlier are cleared.
		flag = 0x01;
	}
	/**
	 * Gets the version of this message.
	 */
	public final int getVersion() {
		return version;
	}
	/**
	 * Sets the version of this message.
	 * @param version The version.
	 * @see VERSION_RFC2510, VERSION_PKIX_DRAFT
	 */
	public final void setVersion(int version) {
		this.version = (byte)version;
	}
	/**
	 * Sets the version of this message to the version of another message.
	 * msg1.setVersion(msg2) is equivalent to msg1.setVersion(msg2.getVersion()).
	 * 
	 * @param message A message that has the same version as this.
	 */
	public final void setVersion(CMPMessage message) {
		version = (byte)message.getVersion();
	}
	
	/**
	 * Gets a copy of the raw data of this message, that is the value
	 * last encoded or decoded, without the transport header.
	 * @return the raw data of this message.
	 */
	public final byte[] getRawData()
	{
		return rawdata.clone();
	}
	
	/**
	 * Gets the encoded form of this message, including the length and
	 * the transport header.
	 */
	public final byte[] getEncoded() {
		byte[] d, ret;
		
		d = encodeValue();
		// Kept so getRawData returns what was last sent.
		rawdata = d;
		
		int offset; 
		
		// An RFC2510 frame is a 4-byte length, then the type byte, then the value; the length
		// counts the type byte plus the value, so a 10-byte value gives length 11 and a 15-byte
		// frame.
		if (version == VERSION_RFC2510) {
			ret = new byte[5 + d.length];
			ByteIntConvertor.int2byte(1 + d.length, ret, 0);
			ret[4] = type;
			offset = 5;
		} else {
			// Other versions add a version byte and the flag byte before the type: a 10-byte value
			// gives length 13 and a 17-byte frame.
			ret = new byte[7 + d.length];
			ByteIntConvertor.int2byte(3 + d.length, ret, 0);
			ret[4] = VERSION_PKIX_DRAFT;
			ret[5] = flag;
			ret[6] = type;
			offset = 7;
		}
		
		System.arraycopy(d, 0, ret, offset, d.length);
		
		return ret;
	}
	
	/**
	 * Decodes from its encoded form, without the length prefix.
	 * 
	 * @param data The input data.
	 * @throws IllegalEncodingException Invalid CMP message encodings.
	 */
	public final void decode(byte[] data) throws IllegalEncodingException {
		int offset;
		byte[] tmp;
		
		if (data == null || data.length < 1)
			throw new IllegalEncodingException();
		
		// Any first byte other than VERSION_PKIX_DRAFT is read as an RFC2510 type byte, so the
		// version is detected rather than declared.
		version = (data[0] == VERSION_PKIX_DRAFT) ? VERSION_PKIX_DRAFT : VERSION_RFC2510;
		
		// The draft header needs version, flag and type bytes before the value.
		if (version != VERSION_RFC2510 && data.length < 3)
			throw new IllegalEncodingException();
		
		if (version == VERSION_RFC2510) {
			// RFC2510 frames carry no flag byte, so a decoded RFC2510 message never asks to close
			// the connection.
			flag = 0;
			type = data[0];
			offset = 1;
		} else {
			flag = data[1];
			type = data[2];
			offset = 3;
		}
		
		tmp = new byte[data.length - offset];
		System.arraycopy(data, offset, tmp, 0, tmp.length);
		
		rawdata = tmp;
		
		decodeValue(tmp);
	}
	
	/**
	 * Encodes this message.
	 */
	protected abstract byte[] encodeValue();
	/**
	 * Decodes this message.
	 */
	protected abstract void decodeValue(byte[] data) throws IllegalEncodingException;
	
	/**
	 * Loops because a single read may return fewer bytes than asked; end of stream or an I/O error
	 * becomes SessionClosedException.
	 */
	private static void read(InputStream in, byte[] buf, int offset, int len)
	throws SessionClosedException {
		int c, tot = 0;
		
		try {
			while (len > 0) {
				c = in.read(buf, tot + offset, len);
				if (c < 0)
					throw new SessionClosedException("connection closed by peer");
				tot += c;
				len -= c;
			}
		} catch (IOException e) {
			throw new SessionClosedException(e.toString());
		}
	}
	
	/**
	 * Gets a message instance using a given InputStream.  This method 
	 * reads from the input stream, creates an instance of CMPMessage 
	 * depending on the TLV contents, and decodes it.
	 * 
	 * @param in The input stream that the CMP message data is coming from.
	 * @see CMPMessage#getInstance(InputStream in, int maxRecv)
	 */
	public static final CMPMessage getInstance(InputStream in) 
	throws SessionException, SessionClosedException, 
	VersionNotSupportedException, InvalidMessageTypeException, 
	InvalidMessageLengthException {
		return getInstance(in, 32767);
	}
	
	/**
	 * Gets a message instance using a given InputStream.  This method 
	 * reads from the input stream, creates an instance of CMPMessage 
	 * depending on the TLV contents, and decodes it.  It throws an exception
	 * if the expected length of the messages exceeds maxRecv value.
	 * 
	 * @param in The input stream that the CMP message data is coming from.
	 * @param maxRecv The maximum incoming message length.
	 */
	public static final CMPMessage getInstance(InputStream in, int maxRecv) 
	throws SessionException, SessionClosedException, 
	VersionNotSupportedException, InvalidMessageTypeException, 
	InvalidMessageLengthException {
		CMPMessage ret = null;
		int t, v = VERSION_RFC2510;
		byte[] len = new byte[4];
		int length;
		
		read(in, len, 0, 4);
		
		// The length prefix excludes itself and counts the header bytes that follow.
		length = ByteIntConvertor.byte2int(len, 0);
		
		// Checked before allocating, so a peer cannot force a large buffer; zero or negative
		// lengths are rejected too.
		if (length > maxRecv 
			|| length < 1 )
			throw new InvalidMessageLengthException();
		
		byte[] buf = new byte[length];
		
		read(in, buf, 0, length);
		
		// Same version detection as decode, repeated here to pick the subclass before decoding.
		v = (buf[0] == VERSION_PKIX_DRAFT) ? VERSION_PKIX_DRAFT : VERSION_RFC2510;
		
		if (v != VERSION_RFC2510 && length < 3)
			throw new InvalidMessageLengthException();
		
		
		if (v == VERSION_RFC2510) {
			t = buf[0];
		} else {
			t = buf[2];
		}
		
		// Aliased constants share cases: PKI_REQ covers PKI_MSG, FIN_REP covers NEG_POLL_REP and
		// PKI_REP covers FINAL_MSG_REP, so PARTIAL_MSG_REP is rejected.
		switch (t) {
			case PKI_REQ: ret = new PkiReq(); 
				break;
			case POLL_REP: ret = new PollRep(); 
				break;
			case POLL_REQ: ret = new PollReq(); 
				break;
			case FIN_REP: ret = new FinRep(); 
				break;
			case PKI_REP: ret = new PkiRep(); 
				break;
			case ERR_REP: ret = new ErrMsgRep();
				break;
			default:
				throw new InvalidMessageTypeException((byte)t);
		}
		
		try {
			// Any decode failure, including runtime exceptions, is wrapped as SessionException.
			ret.decode(buf);
		} catch (Exception e) {
			e.printStackTrace();
			throw new SessionException("Failed to decode TCP message",
										e);
		}
		
		return ret;
	}
	
	/**
	 * Writes to a given OutputStream the CMP message.
	 * @param out The output stream that the message will be written on.
	 * @throws SessionException I/O error.
	 */
	public final void writeTo(OutputStream out) throws SessionException {
		try {
			out.write( getEncoded() );
			out.flush();
		} catch (IOException e) {
			throw new SessionException(e.toString());
		}
	}
}

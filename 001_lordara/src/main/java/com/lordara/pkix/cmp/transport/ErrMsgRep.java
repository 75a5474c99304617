package com.lordara.pkix.cmp.transport;

import com.lordara.asn1.IllegalEncodingException;
import com.lordara.pkix.cmp.util.UTF8Strings;

/**
 * CMP MACP Error Message
 */
public class ErrMsgRep extends CMPMessage
{
	/**
	 * RFC2510 Version error
	 */
	public static final byte VERSION_ERROR = 1;

	/**
	 * RFC2510 Client Error
	 */
	public static final byte CLIENT_ERROR = 2;

	/**
	 * RFC2510 Server Error
	 */
	public static final byte SERVER_ERROR = 3;

	byte[] errType;

	byte[] data;

	UTF8Strings text;
	String rfc2510text;

	/**
	 * The type is fixed to ERR_REP and the error type starts as two zero bytes.
	 */
	public ErrMsgRep()
	{
		this.type = ERR_REP;
		errType = new byte[2];
		data = new byte[0];
	}

	/**
	 * Constructor of ErrorMessage.
	 * 
	 * @param errCat Error Category.
	 * @param errCode Error Code.
	 * @param c Error Data byte.
	 * @param msg Error Message string.
	 */
	public ErrMsgRep(byte errCat, byte errCode, byte c, String msg)
	{
		this();
		setErrorType(errCat, errCode);
		byte[] tmp = new byte[1];
		tmp[0] = c;
		setData(tmp);
		setMessage(msg, "en");
	}

	/**
	 * Constructor of ErrorMessage.
	 * 
	 * @param errCat Error Category.
	 * @param errCode Error Code.
	 * @param data Error Data bytes.
	 * @param msg Error Message string.
	 */
	public ErrMsgRep(byte errCat, byte errCode, byte[] data, String msg)
	{
		this();
		setErrorType(errCat, errCode);
		setData(data);
		setMessage(msg, "en");
	}

	/**
	 * Constructor of ErrorMessage.
	 * 
	 * @param errCat Error Category.
	 * @param errCode Error Code.
	 * @param data Error Data bytes.
	 * @param msg Error Message string.
	 * @param lang Error Message string's language.
	 */
	public ErrMsgRep(byte errCat, byte errCode, byte[] data, String msg,
			String lang)
	{
		this();
		setErrorType(errCat, errCode);
		setData(data);
		setMessage(msg, lang);
	}

	/**
	 * Set Error Type here.
	 * 
	 * @param errCat Error Category.
	 * @param errCode Error Code.
	 */
	public void setErrorType(byte errCat, byte errCode)
	{
		errType[0] = errCat;
		errType[1] = errCode;
	}

	/**
	 * Retrieve Error Category.
	 */
	public byte getErrorCategory()
	{
		return errType[0];
	}

	/**
	 * Retrieve Error Code.
	 */
	public byte getErrorCode()
	{
		return errType[1];
	}

	/**
	 * Set Data bytes of this ErrorMessage.
	 */
	public void setData(byte[] value)
	{
		// Null is stored as an empty array so encodeValue can take its length.
		if (value == null)
			value = new byte[0];
		data = value;
	}

	/**
	 * Returns Data bytes.
	 */
	public byte[] getData()
	{
		return data;
	}

	/**
	 * Set text here.
	 */
	public void setMessage(String msg)
	{
		text = new UTF8Strings(msg);
		rfc2510text = msg;
	}

	public void setMessage(String msg, String lang)
	{
		text = new UTF8Strings(msg, lang);
		rfc2510text = msg;
	}

	/**
	 * Returns text string.
	 */
	public String getMessage()
	{
		// Which text is returned depends on the version in effect, so set the version before
		// reading it.
		if (version == VERSION_RFC2510)
			return rfc2510text;
		return text.toString();
	}

	/**
	 * Returns Encoded value of this ErrorMessage.
	 */
	protected byte[] encodeValue()
	{
		if (version == VERSION_RFC2510)
		{
			return getRFC2510String();
		}
		else
		{
			byte[] textd = null;
			if (text != null)
			{
				textd = text.getBytes();
			}
			else
			{
				textd = new byte[0];
			}

			// Draft layout: category, code, 2-byte data length, data, then the text bytes to the
			// end.
			byte[] ret = new byte[2 + 2 + data.length + textd.length];

			ret[0] = errType[0];
			ret[1] = errType[1];
			// Data longer than 32767 bytes would be written with a wrong length.
			short datalen = (short) data.length;
			ByteIntConvertor.short2byte(datalen, ret, 2);

			System.arraycopy(data, 0, ret, 4, data.length);

			System.arraycopy(textd, 0, ret, 4 + data.length, textd.length);

			return ret;
		}
	}

	/**
	 * Decodes the error type, data and text of this ErrorMessage.
	 */
	protected void decodeValue(byte[] ret) throws IllegalEncodingException
	{
		if (version == VERSION_RFC2510)
		{
			try
			{
				// An RFC2510 error value is only the text; category, code and data stay unset.
				rfc2510text = new String(ret, "UTF8");
			}
			catch (Exception e)
			{
			}
		}
		else
		{
			if (ret.length < 4)
				throw new IllegalEncodingException();
			errType[0] = ret[0];
			errType[1] = ret[1];
			short len = ByteIntConvertor.byte2short(ret, 2);
			// Rejects a negative length or one running past the value; the text is whatever
			// follows the data.
			if (len < 0 || len > ret.length - 4)
				throw new IllegalEncodingException();
			data = new byte[len];
			System.arraycopy(ret, 4, data, 0, len);

			text = new UTF8Strings(ret, 4 + len, ret.length - 4
					- len);
		}
	}

	final byte[] errBytes = { 'E', 'r', 'r', 'o', 'r' };

	public byte[] getRFC2510String()
	{
		try
		{
			return rfc2510text.getBytes("UTF8");
		}
		catch (Exception e)
		{
		}
		// Returned if the text is null or cannot be encoded.
		return errBytes;
	}
}

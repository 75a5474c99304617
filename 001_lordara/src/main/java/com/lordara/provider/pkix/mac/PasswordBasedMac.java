package com.lordara.provider.pkix.mac;

import com.lordara.cryptox.Mac;
import com.lordara.cryptox.MacSpi;
import com.lordara.pkix.cmp.PBMParameter;
import com.lordara.provider.crypto.mac.HMACKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * MAC whose HMAC key is the password encoding followed by the salt, hashed itcount times and cut
 * to the MAC length.
 */
public class PasswordBasedMac extends MacSpi
{
	/** The output length of this MAC. */
	private int macLength;

	/** secret key */
	private Key key;

	/** salt value as per PBMParameter */
	private byte[] salt;

	/** iteration count  as per PBMParameter*/
	private int itcount;

	/** OWF algorithm to use for password based MAC. */
	private MessageDigest owf;

	private Mac mac;

	/**
	 * Creates a new instance of PasswordBasedMac.
	 *
	 */
	public PasswordBasedMac()
	{
	}

	/**
	 * Returns the length of the MAC in bytes
	 */
	protected int _engineGetMacLength()
	{
		return macLength;
	}

	/**
	 * Initializes the object to use the specified key and algorithm parameter specification.
	 */
	protected void _engineInit(Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		if ( params instanceof PBMParameter)
		{
			PBMParameter spec = (PBMParameter)params;
			// init salt
			salt = spec.getSalt();

			// init OWF alg
			try
			{
				try
				{
					owf = MessageDigest.getInstance(spec.getOWFAlgName(), "Lordara");
				}
				catch(NoSuchProviderException nspe)
				{
					owf = MessageDigest.getInstance(spec.getOWFAlgName(),"LORDARA");
				}
			}
			catch(Exception ex)
			{
				throw new InvalidAlgorithmParameterException(ex.toString());
			}

			// init iteration count
			itcount = spec.getCount();

			// init mac alg
			try
			{
				try
				{
					mac = Mac.getInstance(spec.getMACAlgName(), "Lordara");
				}
				catch(NoSuchProviderException nspe)
				{
					mac = Mac.getInstance(spec.getMACAlgName(),"LORDARA");
				}
			}
			catch(Exception ex)
			{
				throw new InvalidAlgorithmParameterException(ex.toString());
			}

			macLength = mac.getMacLength();

			// Salt, OWF, iteration count and Mac are all set by this point, since setKey uses each
			// of them.
			setKey(key);
		}
		else
		{
			throw new InvalidAlgorithmParameterException("Invalid Parameter Spec - not com.lordara.pkix.cmp.PBMParameter");
		}

	}

	private void setKey(Key key) throws InvalidKeyException
	{
		// the given key is kept, so _engineReset derives the same MAC key again
		this.key = key;
		// hmac_key = owf applied itcount times to (key + salt), truncated to the mac length
		byte[] sharedKey = key.getEncoded();
		// Key bytes come first, then the salt; e.g. a 6-byte password and a 10-byte salt give a
		// 16-byte first OWF input.
		byte[] tmpKey = new byte[sharedKey.length + salt.length];
		System.arraycopy(sharedKey,0,tmpKey,0,sharedKey.length);
		System.arraycopy(salt,0,tmpKey,sharedKey.length,salt.length);

		// owf iterations
		byte[] tmpKeyMac = tmpKey;
		// With itcount 0 or less no hashing runs, and the raw key and salt bytes are truncated
		// instead.
		for(int i=0; i<itcount;++i)
		{
			// Each round hashes only the previous digest, so itcount 3 gives owf(owf(owf(key +
			// salt))).
			owf.update(tmpKeyMac);
			tmpKeyMac = owf.digest();
		}

		// str2key( truncate according to the mac length )
		int macl = mac.getMacLength();
		sharedKey = new byte[macl];
		// macl must not exceed the final digest length or arraycopy throws.
		System.arraycopy(tmpKeyMac,0,sharedKey,0,macl);
		// Only the parameter is reassigned; this.key stays the caller's key so a reset can derive
		// the same MAC key again.
		key = new HMACKey( sharedKey );

		mac.init(key);
	}

	/**
	 * Resets the Mac for further use, maintaining the secret key that the Mac is initialized with.
	 */
	protected void _engineReset()
	{
		try
		{
			setKey(key);
		}
		catch(Exception _e)
		{
		}
	}

	/**
	 * Adds a byte to the MAC.
	 */
	protected void _engineUpdate(byte input)
	{
		mac.update(input);
	}

	/**
	 * Adds the first len bytes of input, starting at input[offset] to the MAC .
	 */
	protected void _engineUpdate(byte[] input, int offset, int len)
	{
		mac.update(input,offset,len);
	}

	/**
	 * Computes and returns the MAC for the input provided with _engineUpdate methods.
	 */
	protected byte[] _engineDoFinal()
	{
		return mac.doFinal();
	}
 }

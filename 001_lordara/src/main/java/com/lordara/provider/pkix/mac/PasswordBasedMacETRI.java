package com.lordara.provider.pkix.mac;

import com.lordara.cryptox.Cipher;
import com.lordara.cryptox.MacSpi;
import com.lordara.cryptox.spec.IvParameterSpec;
import com.lordara.pkix.cmp.PBMParameter;
import com.lordara.provider.crypto.LordaraProvider;
import com.lordara.provider.crypto.cipher.DESKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Accepts only one fixed parameter set (salt, SHA1 OWF, 2 iterations, MAC OID) and chains 8-byte
 * DES encryptions over the buffered input.
 */
public class PasswordBasedMacETRI extends MacSpi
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

	private byte[] buffer = new byte[1024];
	private int buf_len = 0;

	private Cipher cipher;

	static
	{
		// Runs once when the class loads, before any cipher lookup in this class.
		LordaraProvider.addAsProvider();
	}

	private final static int ITER_COUNT = 2;
	private final static int MAC_LENGTH = 8;
	private final static String OWF_NAME = "SHA1";
	private final static String SALT = "aaaaabbbbb";
	private final static String MAC_NAME = "MACwithDESedeETRI";		//dummy
	private final static String MAC_ALG_OID = "1.3.14.3.2.10";
	private final static String CIPHER_NAME = "DES/CBC/PKCS5Padding";
	private final static byte[] IV = new byte[8];
	private IvParameterSpec iv;

	/**
	 * Creates a new instance of PasswordBasedMacETRI.
	 *
	 */
	public PasswordBasedMacETRI()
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
			// The salt bytes are decoded with the platform default charset before they are
			// compared with SALT.
			String saltString = new String(salt);
			if (!saltString.equals(SALT))
				throw new InvalidAlgorithmParameterException("salt mismatch");

			// init OWF alg
			try
			{
				if (!spec.getOWFAlgName().equals(OWF_NAME))
					throw new InvalidAlgorithmParameterException("owf alg mismatch");
				
				try
				{
					owf = MessageDigest.getInstance(spec.getOWFAlgName(), "Lordara");
				}
				catch(NoSuchProviderException nspe)
				{
					owf = MessageDigest.getInstance(spec.getOWFAlgName(),"LORDARA");
				}
			}
			catch (InvalidAlgorithmParameterException ipe)
			{
				// Rethrown unchanged so the mismatch message is not wrapped by the generic handler
				// below.
				throw ipe;
			}
			catch(Exception ex)
			{
				throw new InvalidAlgorithmParameterException(ex.toString());
			}

			// init iteration count
			itcount = spec.getCount();
			if (itcount != ITER_COUNT)
				throw new InvalidAlgorithmParameterException("iteration count mismatch");
				
			// init mac alg
			try
			{
				if (!spec.getMACAlg().equals(MAC_ALG_OID))
					throw new InvalidAlgorithmParameterException("mac alg mismatch");

				cipher = Cipher.getInstance(CIPHER_NAME);
				iv = new IvParameterSpec(IV);

			}
			catch(Exception ex)
			{
				throw new InvalidAlgorithmParameterException(ex.toString());
			}

			// Always 8 bytes, one DES block, whatever the spec names.
			macLength = MAC_LENGTH;

			setKey(key);
		}
		else
		{
			throw new InvalidAlgorithmParameterException("Invalid Parameter Spec - not com.lordara.pkix.cmp.PBMParameter");
		}

	}

	/**
	 * Derives the DES key from the given key and the salt.
	 */
	private void setKey(Key key) throws InvalidKeyException
	{
		// K = tmpkeyM + tmpkey1;
		// tmpkey1 = owf.digest("1" + tmpkeyM);
		// tmpkeyM = owf.digestNTimes(salt + key)

		byte[] sharedKey = key.getEncoded();
		byte[] tmpKey = new byte[sharedKey.length + salt.length];
		// Unlike PasswordBasedMac, the salt comes first here, then the key bytes.
		System.arraycopy(salt,0,tmpKey,0,salt.length);
		System.arraycopy(sharedKey,0,tmpKey,salt.length,sharedKey.length);

		// owf iterations
		byte[] tmpKeyMac = tmpKey;

		for(int i=0; i<itcount;++i)
		{
			owf.update(tmpKeyMac);
			tmpKeyMac = owf.digest();
		}

		// The second digest covers "1" followed by the iterated digest; with SHA1 that is 20 + 20
		// = 40 bytes handed to DESKey.
		byte[] prefix = "1".getBytes();
		owf.update(prefix);
		owf.update(tmpKeyMac);
		byte[] tmpKeyMac2 = owf.digest();
		
		sharedKey = new byte[tmpKeyMac.length + tmpKeyMac2.length];
		
		System.arraycopy(tmpKeyMac,0,sharedKey,0,tmpKeyMac.length);
		System.arraycopy(tmpKeyMac2,0,sharedKey,tmpKeyMac.length,tmpKeyMac2.length);

		this.key = new DESKey( sharedKey );

		// Deriving a key also drops any buffered input.
		buf_len = 0;
	}

	/**
	 * Resets the Mac for further use, maintaining the secret key that the Mac is initialized with.
	 */
	protected void _engineReset()
	{
		// key already holds the derived DES key, so only the input is dropped
		buf_len = 0;
	}

	/**
	 * Adds a byte to the MAC.
	 */
	protected void _engineUpdate(byte input)
	{
		addtoBuf(input);
	}

	/**
	 * Adds the first len bytes of input, starting at input[offset] to the MAC .
	 */
	protected void _engineUpdate(byte[] input, int offset, int len)
	{
		addtoBuf(input, offset, len);
	}

	/**
	 * Computes and returns the MAC for the input provided with _engineUpdate methods.
	 */
	protected byte[] _engineDoFinal()
	{
		int off = 0, len = buf_len;
		byte[] in = new byte[8], out = null;
		// The first block takes up to 8 buffered bytes and is zero-filled below that; e.g. 3 bytes
		// give those 3 bytes followed by 5 zeros.
		System.arraycopy(buffer, 0, in, 0, Math.min(buf_len, 8));
		off += 8;
		len = Math.max(len - 8, 0);

		// input shorter than a block is zero padded to one block, with no further block
		int r = (buf_len < 8) ? 1 : len%8;

		try
		{
			// Each pass encrypts the block and XORs the next 8 or fewer input bytes into it. With
			// 20 bytes, 12 follow the first block: pass 1 takes 8 and pass 2 takes 4, and pass 3
			// encrypts, then breaks. With 16 bytes r starts at 0, so one extra encryption runs
			// before the break.
			for(; len>=0;)	//	first iteration encrypts the first block alone
			{
				// mode 1: encrypt
				cipher.init(1, key, iv);
					
				// With PKCS5 padding a full 8-byte input returns 16 bytes; only the first 8 are
				// carried forward and returned.
				out = cipher.doFinal(in);
				
				int j = len>=8 ? 8 : len;
		
				if (j == 0)
				{
					if (r == 0)	r = 1;
					else	break;
				}
					
				for(int i=0; i<j; i++)	out[i] ^= buffer[off++];
					
				len -= j;
				System.arraycopy(out, 0, in, 0, 8);
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}

		byte[] ret = new byte[8];
		System.arraycopy(out, 0, ret, 0, 8);
		return ret;
	}

	private void addtoBuf(byte input)
	{
		if(buf_len+1 > buffer.length)
		{
			// Grows by 128 bytes at a time when a single byte no longer fits.
			byte[] tmp = new byte[buffer.length+128];
			System.arraycopy(buffer, 0, tmp, 0, buffer.length);
			buffer = tmp;
		}

		buffer[buf_len] = input;
		buf_len++;
	}

	private void addtoBuf(byte[] input, int offset, int len)
	{
		if(buf_len+len > buffer.length)
		{
			// Grows by exactly len; e.g. 1000 bytes held in 1024 plus 100 more give a 1124-byte
			// buffer.
			byte[] tmp = new byte[buffer.length+len];
			System.arraycopy(buffer, 0, tmp, 0, buffer.length);
			buffer = tmp;
		}

		System.arraycopy(input, offset, buffer, buf_len, len);
		buf_len += len;
	}
 }

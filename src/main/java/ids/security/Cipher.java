package ids.security;

import java.io.IOException;
import java.security.GeneralSecurityException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SSL bulk cipher over javax.crypto: DES (and DES40), 3DES, BLOWFISH in CBC mode without padding,
 * or NULL. The chaining state runs on from one crypt to the next.
 */
public class Cipher
{
	private javax.crypto.Cipher c;

	/** @param name the cipher as CipherSpec names it: NULL, DES40, DES, 3DES, BLOWFISH, BLOWFISH32. */
	public Cipher(String name,boolean encrypt,byte key[],byte iv[]) throws GeneralSecurityException
	{
		if(name.equals("NULL"))
			return;
		name=name.startsWith("DES")?"DES":name.equals("3DES")?"DESede":"Blowfish";
		c=javax.crypto.Cipher.getInstance(name+"/CBC/NoPadding");
		c.init(encrypt?javax.crypto.Cipher.ENCRYPT_MODE:javax.crypto.Cipher.DECRYPT_MODE,
			new SecretKeySpec(key,name),new IvParameterSpec(iv));
	}

	public int blockSize()
	{
		return c==null?0:c.getBlockSize();
	}

	public int outBufferSize(int length)
	{
		return length;
	}

	public void crypt(byte in[],int offset,int length,byte out[],int outOffset) throws IOException
	{
		if(c==null)
			System.arraycopy(in,offset,out,outOffset,length);
		else try
		{
			c.update(in,offset,length,out,outOffset);
		}
		catch(GeneralSecurityException x)
		{
			throw new IOException(x.toString());
		}
	}
}

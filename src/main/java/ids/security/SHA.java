/*
 * Wraps one MessageDigest, SHA-1 by default or the algorithm a subclass names, and forwards reset,
 * update and digest to it; digest also resets the digest for the next hash.
 */
package ids.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 hash over java.security.MessageDigest.
 */
public class SHA
{
	private MessageDigest md;

	public SHA()
	{
		this("SHA-1");
	}

	protected SHA(String name)
	{
		try
		{
			md=MessageDigest.getInstance(name);
		}
		catch(NoSuchAlgorithmException x)
		{
			// A missing algorithm becomes an unchecked exception carrying its name, so
			// constructors need no throws clause.
			throw new IllegalStateException(name);
		}
	}

	public void reset()
	{
		md.reset();
	}

	public void update(byte bin[])
	{
		md.update(bin);
	}

	public void update(byte bin[],int offset,int length)
	{
		md.update(bin,offset,length);
	}

	public byte[] digest()
	{
		return md.digest();
	}
}

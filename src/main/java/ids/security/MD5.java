package ids.security;

import java.security.MessageDigest;

/**
 * MD5 hash over java.security.MessageDigest.
 */
public class MD5
{
	private MessageDigest md;

	public MD5()
	{
		md=SHA.get("MD5");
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

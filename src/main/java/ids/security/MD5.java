package ids.security;

/**
 * MD5 hash over java.security.MessageDigest, through SHA's members.
 */
public class MD5 extends SHA
{
	public MD5()
	{
		super("MD5");
	}
}

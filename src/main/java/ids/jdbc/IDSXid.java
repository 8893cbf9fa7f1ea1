package ids.jdbc;

import java.util.Arrays;

import javax.transaction.xa.Xid;

/**
 * An Xid read back from transact's layout: format id in four bytes, the two lengths, the global
 * id, the branch qualifier.
 */
public class IDSXid implements Xid
{
	private int		format;
	private byte	gid[], bid[];

	protected IDSXid(byte data[], int offset)
	{
		format = ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
				| ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
		gid = Arrays.copyOfRange(data, offset + 6, offset + 6 + data[offset + 4]);
		bid = Arrays.copyOfRange(data, offset + 6 + gid.length,
			offset + 6 + gid.length + data[offset + 5]);
	}

	/**
	 * True when obj is an Xid with the same format, global id and branch.
	 */
	public static boolean equals(Xid xid, Object obj)
	{
		if (!(obj instanceof Xid))
			return false;
		Xid x = (Xid) obj;
		return xid.getFormatId() == x.getFormatId()
				&& Arrays.equals(xid.getGlobalTransactionId(), x.getGlobalTransactionId())
				&& Arrays.equals(xid.getBranchQualifier(), x.getBranchQualifier());
	}

	public boolean equals(Object obj)
	{
		return equals(this, obj);
	}

	public int hashCode()
	{
		return format ^ Arrays.hashCode(gid) ^ Arrays.hashCode(bid);
	}

	public int getFormatId()
	{
		return format;
	}

	public byte[] getGlobalTransactionId()
	{
		return gid;
	}

	public byte[] getBranchQualifier()
	{
		return bid;
	}
}

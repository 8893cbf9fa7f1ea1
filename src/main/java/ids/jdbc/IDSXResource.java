/*
 * Maps each XAResource call onto IDSXConnection.transact with an operation code, the Xid and the
 * flags, and only prepare returns transact's result; the recovery scan goes to the connection's
 * recover. Two resources count as the same resource manager only when both have a non-null URL and
 * the URLs are equal. Transaction timeouts are not kept: the timeout reads as 0 and setting one
 * reports false.
 */
package ids.jdbc;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * XAResource over IDSXConnection.transact: 0 start, 1 prepare, 2 commit, 3 rollback, 4 forget,
 * 5 end and 6 the recovery scan.
 */
public class IDSXResource implements XAResource
{
	private IDSXConnection	xconn;
	private String			url;

	protected IDSXResource(IDSXConnection xconn, String url)
	{
		this.xconn = xconn;
		this.url = url;
	}

	public void start(Xid xid, int flags) throws XAException
	{
		xconn.transact(0, xid, flags);
	}

	public int prepare(Xid xid) throws XAException
	{
		return xconn.transact(1, xid, 0);
	}

	public void commit(Xid xid, boolean onePhase) throws XAException
	{
		// onePhase travels as the TMONEPHASE flag, else TMNOFLAGS, in the same flags argument that
		// start and end use.
		xconn.transact(2, xid, onePhase ? TMONEPHASE : TMNOFLAGS);
	}

	public void rollback(Xid xid) throws XAException
	{
		xconn.transact(3, xid, 0);
	}

	public void forget(Xid xid) throws XAException
	{
		xconn.transact(4, xid, 0);
	}

	public void end(Xid xid, int flags) throws XAException
	{
		xconn.transact(5, xid, flags);
	}

	public Xid[] recover(int flag) throws XAException
	{
		return xconn.recover(flag);
	}

	/**
	 * The same resource manager is one reached through the same URL.
	 */
	public boolean isSameRM(XAResource xares) throws XAException
	{
		return xares instanceof IDSXResource && url != null && url.equals(((IDSXResource) xares).url);
	}

	public int getTransactionTimeout() throws XAException
	{
		return 0;
	}

	public boolean setTransactionTimeout(int seconds) throws XAException
	{
		return false;
	}
}

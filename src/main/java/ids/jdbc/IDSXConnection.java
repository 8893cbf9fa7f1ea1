/*
 * Extends the pooled connection with XA transaction branches, driving them through the
 * IDSConnection xa call and tracking branches started and prepared on this connection. transact
 * serializes each Xid, checks it against those lists, runs the operation and keeps inxa in step on
 * this object and its current handle. recover lists branches through the same call.
 */
package ids.jdbc;

import ids.sql.IDSConnection;

import java.sql.SQLException;
import java.util.Vector;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class IDSXConnection extends IDSPConnection implements XAConnection
{
	private IDSXResource	xres;
	/**
	 * began holds branches started here and not yet finished, prep those prepared successfully;
	 * lookups compare with IDSXid.equals.
	 */
	private Vector			prep, began;
	/**
	 * One-slot holder passed to xa, so the call can hand back data in param[0], which recover
	 * reads.
	 */
	private byte			param[][];

	protected IDSXConnection(IDSXADataSource xads, String uid, String pwd) throws SQLException
	{
		super(xads, uid, pwd);
		xres = new IDSXResource(this, xads.getURL());
		prep = new Vector();
		began = new Vector();
		param = new byte[1][];
	}

	private static int find(Vector list, Xid xid)
	{
		for (int i = 0, n = list.size(); i < n; ++i)
			if (IDSXid.equals(xid, list.elementAt(i)))
				return i;
		return -1;
	}

	protected synchronized int transact(int flags, Xid xid, int value) throws XAException
	{
		int b, e, code, beg = -1, pre = -1;

		byte data[] = null;
		// A null Xid is accepted only for flags above 5 with a non-negative value, as recover
		// passes.
		if (xid == null)
			code = flags > 5 && value >= 0 ? 0 : XAException.XAER_INVAL;
		else
		{
			byte bId[] = xid.getBranchQualifier();
			byte gId[] = xid.getGlobalTransactionId();
			int fId = xid.getFormatId();

			// Each length is stored in a single byte, and both are capped at 64.
			if ((e = gId.length) > 64 || (b = bId.length) > 64)
				throw new XAException(XAException.XAER_INVAL);

			// format id, both lengths, global id, branch qualifier
			data = new byte[e + b + 6];
			data[0] = (byte) (fId >> 24);
			data[1] = (byte) (fId >> 16);
			data[2] = (byte) (fId >> 8);
			data[3] = (byte) fId;
			data[4] = (byte) e;
			data[5] = (byte) b;

			System.arraycopy(gId, 0, data, 6, e);
			System.arraycopy(bId, 0, data, 6 + e, b);

			code = 0;
			beg = find(began, xid);
			if (flags == 0 && value != XAResource.TMRESUME)
			{ // xa_start operation that is not a resume
				if (beg >= 0)
					code = XAException.XAER_DUPID; // 2nd xa_start for the same branch
			}
			else
				if (flags != 4 && beg < 0)
					code = XAException.XAER_NOTA;
				else
					pre = find(prep, xid);
		}

		if (code != 0)
			throw new XAException(code);

		try
		{
			// Auto-commit is switched off before the first branch so the work runs inside a
			// transaction.
			if (!inxa && xid != null && conn.getAutoCommit())
				conn.setAutoCommit(false); // ensure starting a transaction

			param[0] = data;
			code = ((IDSConnection) conn).xa(flags, param, value);
			// A read-only prepare finishes the branch.
			if (code == 0 || flags == 1 && code == XAResource.XA_RDONLY)
			{
				if (flags == 0)
				{ // xa_start operation
					if (beg < 0)
					{ // not a resume?
						began.addElement(xid);
						inxa = true;
					}
				}
				else
					if (flags == 1 && code == 0)
					{ // xa_prepare operation
						if (pre < 0)
							prep.addElement(xid);
					}
					else
						if (flags <= 4)
						{ // operation finishing the branch
							// A read-only prepare also reaches here, since its code is not 0, so
							// that branch leaves both lists at once.
							if (pre >= 0) // remove from prepared list
								prep.removeElementAt(pre);
							if (beg >= 0)
							{
								began.removeElementAt(beg);
								// inxa stays true while any other branch started here is
								// unfinished.
								inxa = !began.isEmpty();
							}
						}
			}
			if (shadow != null) // the handle in use refuses local transaction control too
				shadow.inxa = inxa;
		}
		catch (Exception x)
		{
			// Failures are rethrown with the message text only, without an XA error code.
			throw new XAException(x.toString());
		}
		if (code == 0 || code == XAResource.XA_RDONLY)
			return code;
		throw new XAException(code);
	}

	protected synchronized Xid[] recover(int flags) throws XAException
	{
		Vector prep = this.prep;
		// transact clears param[0] before the call; if it stays null or empty, the locally
		// prepared list is returned.
		transact(6, null, flags);

		byte data[];
		int i, size;
		if ((data = param[0]) != null && (size = data.length) > 0)
		{
			// Records use transact's layout and each spans 6 plus both lengths; lengths 3 and 2
			// then 4 and 0 give records at 0 and 11 in 21 bytes.
			for (prep = new Vector(), i = 0; i < size; i += 6 + data[i + 4] + data[i + 5])
				prep.addElement(new IDSXid(data, i));
		}
		Xid xids[] = new Xid[size = prep.size()];

		while (size-- > 0)
			xids[size] = (Xid) prep.elementAt(size);
		return xids;
	}

	public XAResource getXAResource() throws SQLException
	{
		return xres;
	}
}

// Stand-in server: XA branches (code 169). The request carries the xid as an array in the driver's
// layout (format id in four bytes, both lengths, global id, branch qualifier), a value (the flags)
// and the operation: 0 start, 1 prepare, 2 commit, 3 rollback, 4 forget, 5 end, 6 recovery scan.
// Each runs on the XAResource of the session's HSQLDB XAConnection; the reply is 200 and the
// result (0, XA_RDONLY or the XAException's code), then for a scan the xids in the same layout.
package stub;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;
import org.hsqldb.jdbc.pool.JDBCXAResource;

class Xa {
	/** Answers code for st (null: the connection); false when the code is not this part's. */
	static boolean handle(Server srv, Stmt st, int code) throws Exception {
		if (code != 169) return false;
		byte[] data = srv.readArray();
		int value = srv.readInt(), op = srv.readInt(), r = 0;
		if (op > 6) return true; // the driver reads no reply
		JDBCXAResource res = (JDBCXAResource) srv.session.xa.getXAResource();
		Xid xid = data == null ? null : new X(data);
		byte[] list = null;
		try {
			switch (op) {
			case 0:
				// HSQLDB keeps a suspended branch started, so resuming it leaves nothing to do there.
				if (value != XAResource.TMRESUME || !res.withinGlobalTransaction()) res.start(xid, value);
				break;
			case 1: {
				// A branch that changed no rows is read-only: prepared, then finished at once.
				boolean ro = changes(srv) == 0;
				r = res.prepare(xid);
				if (ro) {
					res.commit(xid, false);
					r = XAResource.XA_RDONLY;
				}
				break;
			}
			case 2:
				res.commit(xid, value == XAResource.TMONEPHASE);
				break;
			case 3:
				res.rollback(xid);
				break;
			case 4:
				// HSQLDB's forget drops the prepared branch but leaves its work pending on the
				// connection, so the work is rolled back here.
				res.forget(xid);
				srv.session.db.rollback();
				break;
			case 5:
				// HSQLDB ends a branch only on TMSUCCESS, and TMFAIL must end it too.
				res.end(xid, value == XAResource.TMSUSPEND ? value : XAResource.TMSUCCESS);
				break;
			case 6:
				// HSQLDB hands back the xids start was given.
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				for (Xid x : res.recover(value)) b.write(((X) x).data);
				list = b.toByteArray();
			}
		} catch (XAException e) {
			r = e.errorCode != 0 ? e.errorCode : XAException.XAER_RMERR;
		}
		srv.reply(200, null);
		srv.sendInt(r);
		if (op == 6 && r == 0) srv.sendArray(list);
		return true;
	}

	/** Rows changed by the connection's current transaction. */
	static long changes(Server srv) throws Exception {
		try (Statement s = srv.session.db.createStatement();
				ResultSet rs = s.executeQuery("VALUES TRANSACTION_SIZE()")) {
			rs.next();
			return rs.getLong(1);
		}
	}

	/** An xid kept in the driver's layout; equal when the layouts are. */
	static class X implements Xid {
		final byte[] data;

		X(byte[] data) {
			this.data = data;
		}

		public int getFormatId() {
			return ByteBuffer.wrap(data).getInt();
		}

		public byte[] getGlobalTransactionId() {
			return Arrays.copyOfRange(data, 6, 6 + data[4]);
		}

		public byte[] getBranchQualifier() {
			return Arrays.copyOfRange(data, 6 + data[4], 6 + data[4] + data[5]);
		}

		public boolean equals(Object o) {
			return o instanceof X && Arrays.equals(data, ((X) o).data);
		}

		public int hashCode() {
			return Arrays.hashCode(data);
		}
	}
}

/*
 * Tests the XA data source. open builds an XAConnection for a named dsn, and xid makes branch ids
 * that differ only in their last byte. branches runs four branches through one resource and one
 * statement, covering suspend and resume, prepare, recover, commit, rollback and forget. It then
 * sums the rows from a separate plain connection. rules checks duplicate starts, refused local
 * transaction calls inside a branch, read-only prepare and isSameRM.
 */
package ids.jdbc;

import static javax.transaction.xa.XAResource.*;
import static org.junit.jupiter.api.Assertions.*;

import ids.Db;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class XaTest {
	/**
	 * Only the final byte varies with b, so xid(1) through xid(5) are distinct.
	 */
	static Xid xid(int b) {
		return new IDSXid(new byte[] {0, 0, 1, 2, 1, 1, 7, (byte) b}, 0);
	}

	static XAConnection open(String dsn) throws SQLException {
		IDSXADataSource ds = new IDSXADataSource();
		ds.setURL(Db.url("dsn=" + dsn));
		return ds.getXAConnection();
	}

	/** Committed branches (suspended and resumed, two-phase, one-phase) show elsewhere; others don't. */
	@Test
	void branches() throws Exception {
		XAConnection xc = open("xa");
		XAResource r = xc.getXAResource();
		Statement s = xc.getConnection().createStatement();
		s.execute("CREATE TABLE t (i INT)");
		Xid a = xid(1), b = xid(2), c = xid(3), d = xid(4);
		r.start(a, TMNOFLAGS);
		s.executeUpdate("INSERT INTO t VALUES (1)");
		// Suspending and resuming keeps the insert inside branch a.
		r.end(a, TMSUSPEND);
		r.start(a, TMRESUME);
		r.end(a, TMSUCCESS);
		assertEquals(XA_OK, r.prepare(a));
		// After prepare, a is the only branch the server lists as prepared.
		Xid[] x = r.recover(TMSTARTRSCAN);
		assertEquals(1, x.length);
		assertEquals(a, x[0]);
		assertNotSame(a, x[0]); // read back from the server's list
		r.commit(a, false);
		r.start(b, TMNOFLAGS);
		s.executeUpdate("INSERT INTO t VALUES (2)");
		r.end(b, TMSUCCESS);
		r.rollback(b);
		r.start(c, TMNOFLAGS);
		s.executeUpdate("INSERT INTO t VALUES (4)");
		r.end(c, TMSUCCESS);
		// onePhase true commits c without a prepare.
		r.commit(c, true);
		r.start(d, TMNOFLAGS);
		s.executeUpdate("INSERT INTO t VALUES (8)");
		r.end(d, TMSUCCESS);
		r.prepare(d);
		r.forget(d);
		// After forget, nothing is left to recover. The sum 5 is 1 + 4: the rolled-back 2 and the
		// forgotten 8 are absent.
		assertEquals(0, r.recover(TMSTARTRSCAN).length);
		try (Connection o = Db.connect("dsn=xa")) {
			ResultSet rs = o.createStatement().executeQuery("SELECT SUM(i) FROM t");
			assertTrue(rs.next());
			assertEquals(5, rs.getInt(1));
		}
		xc.close();
	}

	/** A second start fails; local transaction control is refused inside a branch; read-only prepare ends it. */
	@Test
	void rules() throws Exception {
		XAConnection xc = open("xa2");
		XAResource r = xc.getXAResource();
		Connection h = xc.getConnection();
		Xid a = xid(5);
		r.start(a, TMNOFLAGS);
		// Starting an xid that is already active fails with XAER_DUPID.
		assertEquals(XAException.XAER_DUPID, assertThrows(XAException.class, () -> r.start(a, TMNOFLAGS)).errorCode);
		// Each local transaction call fails with the same message while the branch is active.
		for (Executable e : new Executable[] {h::commit, h::rollback, h::setSavepoint, () -> h.setAutoCommit(true)})
			assertEquals("Bad method call", assertThrows(SQLException.class, e).getMessage());
		h.createStatement().executeQuery("VALUES 1");
		r.end(a, TMSUCCESS);
		// Only a read ran, so prepare answers XA_RDONLY and the branch ends without a commit;
		// h.commit is then allowed again.
		assertEquals(XA_RDONLY, r.prepare(a));
		h.commit();
		// Resources opened on the same dsn count as the same resource manager; a different dsn
		// does not.
		assertTrue(r.isSameRM(open("xa2").getXAResource()));
		assertFalse(r.isSameRM(open("xa3").getXAResource()));
		xc.close();
	}
}

/*
 * Checks that Connection state calls take effect on the server, both on a shared socket and with
 * mts=1. Each step changes state through the Connection and then confirms it by query, with count
 * reading the row total of ct. All steps run in order on one connection and one statement and end
 * with close, so later checks rely on earlier state, such as the row kept by commit.
 */
package ids.sql;

import static org.junit.jupiter.api.Assertions.*;

import ids.Db;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ConnectionTest {
	static int count(Statement s) throws SQLException {
		ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM ct");
		rs.next();
		return rs.getInt(1);
	}

	/** Transactions, isolation, read-only, catalog and nativeSQL reach the database, on a shared socket and with a socket a statement. */
	@ParameterizedTest
	@ValueSource(strings = {"dsn=cnjob", "dsn=cnjobm&mts=1"})
	void state(String query) throws Exception {
		Connection c = Db.connect(query);
		Statement s = c.createStatement();
		s.executeUpdate("CREATE TABLE ct (id INT)");
		c.setAutoCommit(false);
		assertFalse(c.getAutoCommit());
		s.executeUpdate("INSERT INTO ct VALUES (1)");
		c.rollback();
		assertEquals(0, count(s));
		s.executeUpdate("INSERT INTO ct VALUES (2)");
		c.commit();
		// rollback right after commit has nothing to undo, so the committed row stays and count is
		// 1.
		c.rollback();
		assertEquals(1, count(s));
		c.setAutoCommit(true);
		assertTrue(c.getAutoCommit());

		c.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
		assertEquals(Connection.TRANSACTION_SERIALIZABLE, c.getTransactionIsolation());
		// ISOLATION_LEVEL() confirms on the database side the level the driver reports.
		ResultSet rs = s.executeQuery("VALUES ISOLATION_LEVEL()");
		rs.next();
		assertEquals("SERIALIZABLE", rs.getString(1));

		c.setReadOnly(true);
		assertTrue(c.isReadOnly());
		assertThrows(SQLException.class, () -> s.executeUpdate("INSERT INTO ct VALUES (3)"));
		c.setReadOnly(false);
		assertFalse(c.isReadOnly());
		assertEquals(1, s.executeUpdate("INSERT INTO ct VALUES (3)"));

		assertEquals("PUBLIC", c.getCatalog());
		c.setCatalog("PUBLIC");
		// An unknown catalog fails and leaves PUBLIC in place.
		assertThrows(SQLException.class, () -> c.setCatalog("NOPE"));
		assertEquals("PUBLIC", c.getCatalog());

		// The opening {fn and the closing brace each become one space, which gives three spaces
		// before ABS and two after.
		assertEquals("SELECT   ABS(-1)  FROM ct", c.nativeSQL("SELECT {fn ABS(-1)} FROM ct"));
		assertNull(c.getWarnings());
		assertTrue(c.isValid(1));
		c.close();
		assertTrue(c.isClosed());
		// isValid turns false once the connection is closed.
		assertFalse(c.isValid(1));
	}
}

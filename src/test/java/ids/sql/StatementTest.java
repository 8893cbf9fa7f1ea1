/*
 * Drives plain Statements through DDL, updates, batches, option setters, a procedure with two
 * dynamic result sets, re-execution and calls of the wrong kind. It checks update counts, results,
 * error messages and SQL states.
 */
package ids.sql;

import static org.junit.jupiter.api.Assertions.*;

import ids.Db;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import org.junit.jupiter.api.Test;

class StatementTest {
	/** Updates, a batch, options applied by the database, and the two results of a procedure. */
	@Test
	void statement() throws Exception {
		try (Connection c = Db.connect("dsn=stmt")) {
			Statement s = c.createStatement();
			assertFalse(s.execute("CREATE TABLE t (id INT, name VARCHAR(20))"));
			assertEquals(0, s.getUpdateCount());
			s.addBatch("INSERT INTO t VALUES (1, 'one')");
			s.addBatch("INSERT INTO t VALUES (2, 'two')");
			s.addBatch("UPDATE t SET name = 'x'");
			// The UPDATE sets name on both rows, so its count is 2.
			assertArrayEquals(new int[] {1, 1, 2}, s.executeBatch());
			// Of these settings only setMaxRows changes the query below, cutting its two rows to
			// one. The other options, and cancel with nothing running, must not make that query
			// fail.
			s.setMaxRows(1);
			s.setMaxFieldSize(100);
			s.setQueryTimeout(5);
			s.setEscapeProcessing(true);
			s.setCursorName("c1");
			s.cancel();
			ResultSet rs = s.executeQuery("SELECT id FROM t ORDER BY id");
			assertTrue(rs.next());
			assertFalse(rs.next());

			s.executeUpdate("CREATE PROCEDURE two() READS SQL DATA DYNAMIC RESULT SETS 2 BEGIN ATOMIC"
					+ " DECLARE a CURSOR WITH RETURN FOR SELECT id FROM t ORDER BY id;"
					+ " DECLARE b CURSOR WITH RETURN FOR SELECT name FROM t; OPEN a; OPEN b; END");
			Statement p = c.createStatement();
			// The call itself yields no result set first; each getMoreResults then moves to the
			// next cursor, in the order the cursors were opened.
			assertFalse(p.execute("CALL two()"));
			assertTrue(p.getMoreResults());
			rs = p.getResultSet();
			assertTrue(rs.next() && rs.next());
			assertEquals(2, rs.getInt(1));
			assertTrue(p.getMoreResults());
			assertTrue(p.getResultSet().next());
			// The UPDATE in the batch set every name to x.
			assertEquals("x", p.getResultSet().getString("name"));
			// With no results left, an update count of -1 and a null result set both mark the end.
			assertFalse(p.getMoreResults());
			assertEquals(-1, p.getUpdateCount());
			assertNull(p.getResultSet());
		}
	}

	/** Executing again closes the current result first, so that its cache reads none of the new rows. */
	@Test
	void reexecute() throws Exception {
		try (Connection c = Db.connect("dsn=stmtagain&rsc=5")) {
			Statement s = c.createStatement();
			s.executeUpdate("CREATE TABLE t (id INT)");
			for (int i = 1; i <= 60; i++) s.executeUpdate("INSERT INTO t VALUES (" + i + ")");
			for (int k = 0; k < 20; k++) {
				ResultSet rs = s.executeQuery("SELECT id FROM t");
				// Reading three of the 60 rows with a cache of 5 leaves the cache partly filled
				// when the statement runs again.
				assertTrue(rs.next() && rs.next() && rs.next());
				ResultSet again = s.executeQuery("VALUES 42");
				assertTrue(rs.isClosed());
				assertTrue(again.next());
				assertEquals(42, again.getInt(1));
			}
		}
	}

	/** Calls of the wrong kind, a negative option, and a batch whose middle statement fails. */
	@Test
	void errors() throws Exception {
		try (Connection c = Db.connect("dsn=stmterr")) {
			Statement s = c.createStatement();
			s.executeUpdate("CREATE TABLE t (id INT PRIMARY KEY)");
			assertEquals(IDSStatement.NOT_QUERY,
					assertThrows(SQLException.class, () -> s.executeQuery("INSERT INTO t VALUES (1)")).getMessage());
			assertEquals(IDSStatement.NOT_UPDATE,
					assertThrows(SQLException.class, () -> s.executeUpdate("SELECT id FROM t")).getMessage());
			assertEquals("value < 0", assertThrows(SQLException.class, () -> s.setMaxRows(-1)).getMessage());
			s.addBatch("INSERT INTO t VALUES (2)");
			s.addBatch("INSERT INTO t VALUES (1)");
			s.addBatch("INSERT INTO t VALUES (3)");
			// The row inserted by the rejected executeQuery is kept, so the middle batch row
			// duplicates it and fails with 23505 while rows 2 and 3 go in; the count of 3 confirms
			// all three.
			BatchUpdateException e = assertThrows(BatchUpdateException.class, s::executeBatch);
			assertArrayEquals(new int[] {1, Statement.EXECUTE_FAILED, 1}, e.getUpdateCounts());
			assertEquals("23505", e.getSQLState());
			ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM t");
			assertTrue(rs.next());
			assertEquals(3, rs.getInt(1));
		}
	}
}

/*
 * Changes rows through updatable results, both scrollable and forward-only, with and without a
 * fetch size. It then checks the table with a separate query that concatenates ids and values.
 */
package ids.sql;

import static org.junit.jupiter.api.Assertions.*;

import ids.Db;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class UpdateTest {
	/** An update, an insert and a delete through a scrollable updatable result, seen by a fresh query. */
	@Test
	void updates() throws Exception {
		try (Connection c = Db.connect("dsn=upd&mts=1")) {
			Statement s = c.createStatement();
			s.executeUpdate("CREATE TABLE t (id INT PRIMARY KEY, name VARCHAR(20))");
			s.executeUpdate("INSERT INTO t VALUES (1, 'one')");
			s.executeUpdate("INSERT INTO t VALUES (2, 'two')");
			ResultSet rs = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE)
					.executeQuery("SELECT id, name FROM t");
			assertTrue(rs.next());
			rs.updateString(2, "uno");
			rs.updateRow();
			rs.moveToInsertRow();
			rs.updateInt(1, 3);
			rs.updateString("name", "three");
			rs.insertRow();
			// moveToCurrentRow returns to row 1, the row that was current before the insert row,
			// so next reaches row 2.
			rs.moveToCurrentRow();
			assertTrue(rs.next());
			assertEquals(2, rs.getInt(1));
			rs.deleteRow();
			rs = s.executeQuery("SELECT GROUP_CONCAT(id || name ORDER BY id SEPARATOR ' ') FROM t");
			assertTrue(rs.next());
			assertEquals("1uno 3three", rs.getString(1));
		}
	}

	/** Forward-only, with and without a cache: the update and the delete reach the current row. */
	@ParameterizedTest
	@ValueSource(ints = {0, 4})
	void forwardOnly(int fetch) throws Exception {
		// Appending fetch gives each run its own dsn.
		try (Connection c = Db.connect("dsn=updfwd" + fetch)) {
			Statement s = c.createStatement();
			s.executeUpdate("CREATE TABLE t (id INT PRIMARY KEY, v VARCHAR(10))");
			for (int i = 1; i <= 10; i++) s.executeUpdate("INSERT INTO t VALUES (" + i + ", 'x')");
			Statement u = c.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
			u.setFetchSize(fetch);
			ResultSet rs = u.executeQuery("SELECT id, v FROM t");
			assertTrue(rs.next());
			rs.updateString(2, "first");
			rs.updateRow();
			assertTrue(rs.next());
			rs.deleteRow();
			rs = s.executeQuery("SELECT GROUP_CONCAT(id || v ORDER BY id SEPARATOR ' ') FROM t WHERE id < 4");
			assertTrue(rs.next());
			// Row 1 was updated and row 2 deleted, leaving 1first and 3x among the ids below 4.
			assertEquals("1first 3x", rs.getString(1));
		}
	}

	/** Updates of rows near the end, each refreshed while the cache reads ahead from it. */
	@Test
	void refresh() throws Exception {
		try (Connection c = Db.connect("dsn=updrefresh")) {
			Statement s = c.createStatement();
			s.executeUpdate("CREATE TABLE t (id INT PRIMARY KEY, v INT)");
			for (int i = 1; i <= 9; i++) s.executeUpdate("INSERT INTO t VALUES (" + i + ", 0)");
			Statement u = c.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			u.setFetchSize(3);
			ResultSet rs = u.executeQuery("SELECT id, v FROM t");
			for (int k = 0; k < 1000; k++) {
				// With 9 rows and a fetch size of 3, last and then two previous moves reach row 7
				// near the end, and updateRow is called with no column changed.
				assertTrue(rs.last() && rs.previous() && rs.previous());
				rs.updateRow();
				assertTrue(rs.absolute(7));
				rs.updateRow();
				// After the updates and the repositioning, the current row must still be row 7 in
				// each of the 1000 rounds.
				assertEquals(7, rs.getInt(1));
			}
		}
	}
}

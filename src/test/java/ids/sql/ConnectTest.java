/*
 * Runs one round trip twice, once on a shared socket and once with mts=1: create a table, insert
 * two rows each counting 1, read them back by index and by name, then check the SQLState and
 * message for a query on a missing table.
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

class ConnectTest {
	/** A table made, filled and read back, on a shared socket and with a socket a statement. */
	@ParameterizedTest
	@ValueSource(strings = {"dsn=core", "dsn=coremts&mts=1"})
	void roundTrip(String query) throws Exception {
		try (Connection c = Db.connect(query)) {
			Statement s = c.createStatement();
			s.executeUpdate("CREATE TABLE t (id INT, name VARCHAR(20))");
			assertEquals(1, s.executeUpdate("INSERT INTO t VALUES (1, 'one')"));
			assertEquals(1, s.executeUpdate("INSERT INTO t VALUES (2, 'two')"));
			ResultSet rs = c.createStatement().executeQuery("SELECT id, name FROM t ORDER BY id");
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
			assertEquals("one", rs.getString("name"));
			assertTrue(rs.next());
			assertEquals(2, rs.getInt("id"));
			assertEquals("two", rs.getString(2));
			assertFalse(rs.next());
			// The failure carries SQLState 42501, and its message names the table in upper case.
			SQLException e = assertThrows(SQLException.class, () -> s.executeQuery("SELECT * FROM missing"));
			assertEquals("42501", e.getSQLState());
			assertTrue(e.getMessage().contains("MISSING"), e.getMessage());
		}
	}
}

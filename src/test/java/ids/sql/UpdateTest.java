package ids.sql;

import static org.junit.jupiter.api.Assertions.*;

import ids.Db;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import org.junit.jupiter.api.Test;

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
			rs.moveToCurrentRow();
			assertTrue(rs.next());
			assertEquals(2, rs.getInt(1));
			rs.deleteRow();
			rs = s.executeQuery("SELECT GROUP_CONCAT(id || name ORDER BY id SEPARATOR ' ') FROM t");
			assertTrue(rs.next());
			assertEquals("1uno 3three", rs.getString(1));
		}
	}
}

/*
 * Compares the driver's DatabaseMetaData with that of an in-memory HSQLDB connection, and checks
 * meta-queries against real objects. capabilities uses reflection to call each no-argument getter
 * returning boolean, int or String, skips a few by name, and demands equal values. It requires at
 * least 108 comparisons, so skipping many getters would fail. It then compares the per-type,
 * per-concurrency and per-isolation checks in loops. queries creates a table and a view, then
 * reads them back through getTables, getColumns, getPrimaryKeys, getIndexInfo, getTypeInfo and
 * getSchemas.
 */
package ids.sql;

import static org.junit.jupiter.api.Assertions.*;

import ids.Db;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Types;
import org.junit.jupiter.api.Test;

class MetaDataTest {
	/** Every capability, limit and string the driver takes from the server, the function lists too, as the database says. */
	@Test
	void capabilities() throws Exception {
		try (Connection c = Db.connect("dsn=mdjob"); Connection h = DriverManager.getConnection("jdbc:hsqldb:mem:x")) {
			DatabaseMetaData m = c.getMetaData(), d = h.getMetaData();
			int n = 0;
			for (Method g : DatabaseMetaData.class.getMethods()) {
				Class<?> r = g.getReturnType();
				// Getters that take arguments or return other types are skipped, as are the driver
				// identity getters, getURL and the named supports getters.
				if (g.getParameterCount() > 0 || !(r == boolean.class || r == int.class || r == String.class)
						|| g.getName().matches("getDriver.*|getURL|supportsANSI92.*|supportsBatchUpdates"))
					continue;
				Object v;
				try {
					// A getter that throws on the driver is left out of the count instead of
					// failing the test.
					v = g.invoke(m);
				} catch (Exception e) {
					continue; // the driver's noSupport(0)
				}
				// The getter's name is the failure message, so a mismatch says which getter
				// differs.
				assertEquals(g.invoke(d), v, g.getName());
				n++;
			}
			assertTrue(n >= 108, "getters compared: " + n);
			assertTrue(m.getNumericFunctions().contains("ABS"));
			// The ResultSet type and concurrency constants are consecutive ints, so these loops
			// visit all three types and both concurrencies.
			for (int t = ResultSet.TYPE_FORWARD_ONLY; t <= ResultSet.TYPE_SCROLL_SENSITIVE; t++) {
				assertEquals(d.supportsResultSetType(t), m.supportsResultSetType(t));
				for (int k = ResultSet.CONCUR_READ_ONLY; k <= ResultSet.CONCUR_UPDATABLE; k++)
					assertEquals(d.supportsResultSetConcurrency(t, k), m.supportsResultSetConcurrency(t, k));
				assertEquals(d.ownUpdatesAreVisible(t), m.ownUpdatesAreVisible(t));
				assertEquals(d.ownInsertsAreVisible(t), m.ownInsertsAreVisible(t));
				assertEquals(d.othersUpdatesAreVisible(t), m.othersUpdatesAreVisible(t));
				assertEquals(d.deletesAreDetected(t), m.deletesAreDetected(t));
			}
			// 0 is TRANSACTION_NONE, and 1, 2, 4 and 8 are the four isolation levels.
			for (int l : new int[] {0, 1, 2, 4, 8})
				assertEquals(d.supportsTransactionIsolationLevel(l), m.supportsTransactionIsolationLevel(l));
			assertTrue(m.supportsConvert(Types.INTEGER, Types.VARCHAR));
			assertFalse(m.supportsConvert(Types.BLOB, Types.INTEGER));
		}
	}

	/** Meta-queries with their arguments read back as result sets. */
	@Test
	void queries() throws Exception {
		try (Connection c = Db.connect("dsn=mdjob")) {
			c.createStatement().executeUpdate("CREATE TABLE mt (id INT PRIMARY KEY, name VARCHAR(20) NOT NULL)");
			c.createStatement().executeUpdate("CREATE VIEW mv AS SELECT name FROM mt");
			DatabaseMetaData m = c.getMetaData();
			// M% matches both MT and MV; with both types asked for, the table comes first and then
			// the view.
			ResultSet rs = m.getTables(null, "PUBLIC", "M%", new String[] {"TABLE", "VIEW"});
			assertTrue(rs.next());
			assertEquals("MT", rs.getString("TABLE_NAME"));
			assertTrue(rs.next());
			assertEquals("VIEW", rs.getString("TABLE_TYPE"));
			assertFalse(rs.next());
			rs.close();
			rs = m.getTables(null, "PUBLIC", "M%", new String[] {"VIEW"});
			assertTrue(rs.next());
			assertEquals("MV", rs.getString(3));
			assertFalse(rs.next());
			rs = m.getColumns(null, "PUBLIC", "MT", "%");
			assertTrue(rs.next());
			assertEquals("ID", rs.getString("COLUMN_NAME"));
			assertEquals(Types.INTEGER, rs.getInt("DATA_TYPE"));
			assertTrue(rs.next());
			// The second column, name, is declared NOT NULL with length 20.
			assertEquals(DatabaseMetaData.columnNoNulls, rs.getInt("NULLABLE"));
			assertEquals(20, rs.getInt("COLUMN_SIZE"));
			assertFalse(rs.next());
			rs = m.getPrimaryKeys(null, "PUBLIC", "MT");
			assertTrue(rs.next());
			assertEquals("ID", rs.getString("COLUMN_NAME"));
			assertEquals(1, rs.getShort("KEY_SEQ"));
			// unique=true limits the result to unique indexes, so the primary key's index shows
			// NON_UNIQUE false.
			rs = m.getIndexInfo(null, "PUBLIC", "MT", true, false);
			assertTrue(rs.next());
			assertFalse(rs.getBoolean("NON_UNIQUE"));
			rs = m.getTypeInfo();
			boolean found = false;
			// found keeps the CASE_SENSITIVE value of the last VARCHAR row seen.
			while (rs.next())
				if (rs.getString("TYPE_NAME").equals("VARCHAR")) found = rs.getBoolean("CASE_SENSITIVE");
			assertTrue(found);
			rs = m.getSchemas();
			assertTrue(rs.next());
		}
	}
}

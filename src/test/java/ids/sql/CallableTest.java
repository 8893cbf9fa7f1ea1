/*
 * Tests CallableStatement against procedures created on a fresh connection in each test: set IN
 * values, register OUT types, execute, then read through the typed getters. Covered are
 * conversions between getters, SQL NULL with wasNull, a CLOB OUT value and a number parsed from
 * text under UTF-16BE. Also covered are BOOLEAN results, a dynamic result set returned by
 * executeQuery, and the refusal of a batch that has OUT parameters.
 */
package ids.sql;

import static org.junit.jupiter.api.Assertions.*;

import ids.Db;
import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import org.junit.jupiter.api.Test;

class CallableTest {
	/** IN, OUT and INOUT parameters of a procedure, read with the getters; a NULL, and an OUT CLOB. */
	@Test
	void call() throws Exception {
		try (Connection c = Db.connect("dsn=call")) {
			c.createStatement().executeUpdate("CREATE PROCEDURE p(IN a INT, OUT s VARCHAR(20), INOUT n BIGINT,"
					+ " OUT d DOUBLE, OUT dt DATE, OUT ts TIMESTAMP, OUT m DECIMAL(6,2), OUT z INT, OUT lob CLOB)"
					+ " BEGIN ATOMIC SET s = 'x' || a; SET n = n * a; SET d = a / 4e0; SET dt = DATE '2020-01-02';"
					+ " SET ts = TIMESTAMP '2020-01-02 03:04:05'; SET m = a + 0.25; SET z = NULL; SET lob = 'big' || a; END");
			// Parameter 3 is INOUT, so it gets both setLong and registerOutParameter.
			CallableStatement cs = c.prepareCall("CALL p(?, ?, ?, ?, ?, ?, ?, ?, ?)");
			cs.setInt(1, 3);
			cs.registerOutParameter(2, Types.VARCHAR);
			cs.setLong(3, 7);
			cs.registerOutParameter(3, Types.BIGINT);
			cs.registerOutParameter(4, Types.DOUBLE);
			cs.registerOutParameter(5, Types.DATE);
			cs.registerOutParameter(6, Types.TIMESTAMP);
			// Scale 2 matches DECIMAL(6,2), so m = 3 + 0.25 reads back as 3.25.
			cs.registerOutParameter(7, Types.DECIMAL, 2);
			cs.registerOutParameter(8, Types.INTEGER);
			cs.registerOutParameter(9, Types.CLOB);
			// false because the call returns no result set.
			assertFalse(cs.execute());
			assertEquals("x3", cs.getString(2));
			assertFalse(cs.wasNull());
			// n = 7 * 3 = 21, readable as both long and int; d = 3 / 4e0 = 0.75, and getObject
			// gives it as a Double.
			assertEquals(21L, cs.getLong(3));
			assertEquals(21, cs.getInt(3));
			assertEquals(0.75, cs.getDouble(4));
			assertEquals(0.75, cs.getObject(4));
			assertEquals(Date.valueOf("2020-01-02"), cs.getDate(5));
			assertEquals(Timestamp.valueOf("2020-01-02 03:04:05"), cs.getTimestamp(6));
			assertEquals(new BigDecimal("3.25"), cs.getBigDecimal(7));
			// z is NULL: getInt returns 0, and wasNull, checked right after, tells it apart from a
			// real 0.
			assertEquals(0, cs.getInt(8));
			assertTrue(cs.wasNull());
			assertNull(cs.getObject(8));
			assertEquals("big3", cs.getClob(9).getSubString(1, 4));
			// Running again with n = 2^40 gives 3 * 2^40, beyond int range, read as double and
			// float. The earlier registrations still apply.
			cs.setLong(3, 1L << 40);
			cs.execute();
			assertEquals(3.0 * (1L << 40), cs.getDouble(3));
			assertEquals(3f * (1L << 40), cs.getFloat(3));
		}
	}

	/** A number read from a text OUT parameter is decoded in the connection's charset. */
	@Test
	void textOut() throws Exception {
		// With charSet=UTF-16BE the text arrives in that encoding, so getInt has to decode it
		// before parsing 42.
		try (Connection c = Db.connect("dsn=calltext&charSet=UTF-16BE")) {
			c.createStatement().executeUpdate("CREATE PROCEDURE t(OUT s VARCHAR(9)) BEGIN ATOMIC SET s = '42'; END");
			CallableStatement cs = c.prepareCall("CALL t(?)");
			cs.registerOutParameter(1, Types.VARCHAR);
			cs.execute();
			assertEquals(42, cs.getInt(1));
		}
	}

	/** A BOOLEAN OUT value reads as the boolean it holds. */
	@Test
	void booleanOut() throws Exception {
		try (Connection c = Db.connect("dsn=callbool")) {
			c.createStatement().executeUpdate("CREATE PROCEDURE b(IN a INT, OUT bo BOOLEAN) BEGIN ATOMIC SET bo = a > 3; END");
			// The {call ...} escape form is accepted, as is plain CALL.
			CallableStatement cs = c.prepareCall("{call b(?, ?)}");
			cs.setInt(1, 7);
			cs.registerOutParameter(2, Types.BOOLEAN);
			cs.execute();
			// 7 > 3 gives true; running again with 2 gives false, so each execute reads the value
			// anew.
			assertTrue(cs.getBoolean(2));
			cs.setInt(1, 2);
			cs.execute();
			assertFalse(cs.getBoolean(2));
		}
	}

	/** A procedure's dynamic result set comes back from executeQuery. */
	@Test
	void resultSet() throws Exception {
		try (Connection c = Db.connect("dsn=callrs")) {
			// With a = 2, the cursor yields 2 and then 3.
			c.createStatement().executeUpdate("CREATE PROCEDURE find(IN a INT) READS SQL DATA DYNAMIC RESULT SETS 1"
					+ " BEGIN ATOMIC DECLARE r CURSOR WITH RETURN FOR SELECT * FROM (VALUES (1), (2), (3)) t(n) WHERE n >= a;"
					+ " OPEN r; END");
			CallableStatement cs = c.prepareCall("{call find(?)}");
			cs.setInt(1, 2);
			ResultSet rs = cs.executeQuery();
			assertTrue(rs.next());
			assertEquals(2, rs.getInt(1));
			assertTrue(rs.next());
			assertEquals(3, rs.getInt(1));
			assertFalse(rs.next());
		}
	}

	/** A batch of a call with an OUT parameter is refused before anything is sent. */
	@Test
	void batchRefused() throws Exception {
		try (Connection c = Db.connect("dsn=callbatch")) {
			CallableStatement cs = c.prepareCall("CALL ABS(?)");
			cs.registerOutParameter(1, Types.INTEGER);
			cs.addBatch();
			// Parameter 1 is registered as OUT, so executeBatch throws BatchUpdateException with
			// this message.
			assertEquals("OUT parameters not allowed", assertThrows(BatchUpdateException.class, cs::executeBatch).getMessage());
		}
	}
}

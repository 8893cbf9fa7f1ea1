/*
 * Runs a prepared INSERT on one connection, first with every setter kind and then reusing bound
 * values across executions and batch rows, and reads the rows back with plain queries to check
 * what was stored. The batch test also checks that execute is refused while a batch is pending,
 * and that a failing batch row leaves the other rows applied. It ends with a prepared query whose
 * parameter filters the rows.
 */
package ids.sql;

import static org.junit.jupiter.api.Assertions.*;

import ids.Db;
import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.TimeZone;
import org.junit.jupiter.api.Test;

class PreparedTest {
	/** Every kind of value and stream stored and read back; values stay set until clearParameters. */
	@Test
	void setters() throws Exception {
		try (Connection c = Db.connect("dsn=prep")) {
			c.createStatement().executeUpdate("CREATE TABLE t (id INT, b BOOLEAN, sm SMALLINT, bg BIGINT, r REAL,"
					+ " d DOUBLE, n DECIMAL(10,2), s VARCHAR(20), v VARBINARY(20), dt DATE, ts TIMESTAMP, a VARCHAR(20),"
					+ " u VARCHAR(20), w VARCHAR(20), o VARBINARY(20), x VARBINARY(70000))");
			PreparedStatement p = c.prepareStatement("INSERT INTO t VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			Timestamp ts = Timestamp.valueOf("2021-03-04 05:06:07.125");
			p.setInt(1, 1);
			p.setBoolean(2, true);
			p.setShort(3, (short) -5);
			p.setLong(4, 1L << 40);
			p.setFloat(5, 1.5f);
			p.setDouble(6, -2.25);
			// The scale argument of 2 stores 3.14159 as 3.14, which is what getBigDecimal(7) reads
			// back.
			p.setObject(7, new BigDecimal("3.14159"), Types.DECIMAL, 2);
			p.setString(8, "text");
			p.setBytes(9, new byte[] {1, 2, 3});
			p.setDate(10, Date.valueOf("2020-01-02"));
			p.setTimestamp(11, ts, utc);
			p.setAsciiStream(12, new ByteArrayInputStream("ascii".getBytes()), 5);
			// Six bytes of UTF-16 big-endian text, a zero high byte before each letter, read back
			// as the three chars "uni".
			p.setUnicodeStream(13, new ByteArrayInputStream("\0u\0n\0i".getBytes()), 6);
			p.setObject(14, new StringReader("reader"), Types.VARCHAR);
			p.setObject(15, new ByteArrayInputStream(new byte[] {9, 8}), Types.VARBINARY);
			// 70000 zero bytes; column 17 of the query below, OCTET_LENGTH(x), confirms that the
			// full length arrived.
			p.setBinaryStream(16, new ByteArrayInputStream(new byte[70000]), 70000);
			assertEquals(1, p.executeUpdate());
			// Only parameters 1, 3, 6, 8 and 14 change here. The rest, including the ASCII stream
			// of column 12, carry over from the first row, as the second row's reads confirm.
			p.setInt(1, 2);
			p.setObject(3, 7);
			// The string "4.5" is converted to DOUBLE and reads back as 4.5.
			p.setObject(6, "4.5", Types.DOUBLE);
			p.setNull(8, Types.VARCHAR);
			p.setCharacterStream(14, new StringReader("chars"));
			assertEquals(1, p.executeUpdate());
			// Once every parameter is cleared, setting only the first leaves the others unset, so
			// the execution fails.
			p.clearParameters();
			p.setInt(1, 3);
			assertThrows(SQLException.class, p::executeUpdate);

			// t.* yields the 16 table columns, so the length of x lands at index 17.
			ResultSet rs = c.createStatement().executeQuery("SELECT t.*, OCTET_LENGTH(x) FROM t ORDER BY id");
			assertTrue(rs.next());
			assertTrue(rs.getBoolean(2));
			assertEquals(-5, rs.getShort(3));
			assertEquals(1L << 40, rs.getLong(4));
			assertEquals(1.5f, rs.getFloat(5));
			assertEquals(-2.25, rs.getDouble(6));
			assertEquals(new BigDecimal("3.14"), rs.getBigDecimal(7));
			assertEquals("text", rs.getString(8));
			assertArrayEquals(new byte[] {1, 2, 3}, rs.getBytes(9));
			assertEquals(Date.valueOf("2020-01-02"), rs.getDate(10));
			assertEquals(ts, rs.getTimestamp(11, utc));
			assertEquals("ascii", rs.getString(12));
			assertEquals("uni", rs.getString(13));
			assertEquals("reader", rs.getString(14));
			assertArrayEquals(new byte[] {9, 8}, rs.getBytes(15));
			assertEquals(70000, rs.getInt(17));
			assertTrue(rs.next());
			assertEquals(7, rs.getInt(3));
			assertEquals(4.5, rs.getDouble(6));
			assertNull(rs.getString(8));
			assertTrue(rs.wasNull());
			assertEquals("ascii", rs.getString(12));
			assertEquals("chars", rs.getString(14));
			assertEquals(70000, rs.getInt(17));
			assertFalse(rs.next());
		}
	}

	/** Rows run as they come, the last with a stream sent after the batch's end; a failing row; a query. */
	@Test
	void batch() throws Exception {
		try (Connection c = Db.connect("dsn=prepbatch&mts=1")) {
			c.createStatement().executeUpdate("CREATE TABLE t (id INT PRIMARY KEY, s VARCHAR(20))");
			PreparedStatement p = c.prepareStatement("INSERT INTO t VALUES (?, ?)");
			p.setInt(1, 1);
			p.setString(2, "a");
			p.addBatch();
			p.setInt(1, 2);
			// The reader bound here stays the value of parameter 2 for the later rows 3 and 4,
			// which is why the final text reads 3b and 4b.
			p.setCharacterStream(2, new StringReader("b"), 1);
			p.addBatch();
			// Rows have been added but not run, so execute is refused with this message.
			assertEquals("Must call executeBatch", assertThrows(SQLException.class, p::execute).getMessage());
			assertArrayEquals(new int[] {1, 1}, p.executeBatch());
			for (int id : new int[] {3, 1, 4}) {
				p.setInt(1, id);
				p.addBatch();
			}
			// Row 1 already exists, so the middle row fails on the primary key while rows 3 and 4
			// still go in, giving the counts {1, EXECUTE_FAILED, 1}.
			BatchUpdateException e = assertThrows(BatchUpdateException.class, p::executeBatch);
			assertArrayEquals(new int[] {1, Statement.EXECUTE_FAILED, 1}, e.getUpdateCounts());
			PreparedStatement q = c.prepareStatement("SELECT GROUP_CONCAT(id || s ORDER BY id SEPARATOR ' ') FROM t WHERE id > ?");
			q.setInt(1, 0);
			ResultSet rs = q.executeQuery();
			assertTrue(rs.next());
			assertEquals("1a 2b 3b 4b", rs.getString(1));
		}
	}
}

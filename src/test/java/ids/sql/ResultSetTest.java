/*
 * Checks the values, conversions, metadata and cursor moves a ResultSet gives over small tables.
 * Each test opens its own connection by dsn, and some repeat under a cache or a fetch size. Reads
 * go by index and by label, including after the cursor leaves the rows and after the result is
 * closed. The helper at checks that a move landed on the expected row.
 */
package ids.sql;

import static org.junit.jupiter.api.Assertions.*;

import ids.Db;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.TimeZone;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ResultSetTest {
	/** Every getter by index and by label over one row, directly and through a forward cache. */
	@ParameterizedTest
	@ValueSource(strings = {"dsn=rsget", "dsn=rsget&rsc=2"})
	void getters(String query) throws Exception {
		try (Connection c = Db.connect(query)) {
			Statement s = c.createStatement();
			// IF NOT EXISTS and the DELETE let both parameter runs use the same dsn and still see
			// exactly one row.
			s.execute("CREATE TABLE IF NOT EXISTS g (i INT, b BIGINT, d DOUBLE, r REAL, n DECIMAL(10,2), v VARCHAR(20),"
					+ " x VARBINARY(8), dt DATE, tm TIME, ts TIMESTAMP, f BOOLEAN, z INT)");
			s.execute("DELETE FROM g");
			s.execute("INSERT INTO g VALUES (-7, 12345678901, 2.5, 1.5, 12.35, '42', X'0AFF', DATE '2024-01-02',"
					+ " TIME '03:04:05', TIMESTAMP '2024-01-02 03:04:05.5', TRUE, NULL)");
			ResultSet rs = s.executeQuery("SELECT * FROM g");
			assertTrue(rs.next());
			assertEquals(-7, rs.getInt(1));
			assertEquals(-7, rs.getShort("I"));
			assertEquals("-7", rs.getString("i"));
			assertEquals(12345678901L, rs.getLong("B"));
			assertEquals(2.5, rs.getDouble("D"));
			// A DOUBLE of 2.5 read as an int truncates to 2; likewise the DECIMAL 12.35 below
			// gives 12.
			assertEquals(2, rs.getInt("D"));
			assertEquals(1.5f, rs.getFloat(4));
			assertEquals(new BigDecimal("12.35"), rs.getBigDecimal("N"));
			// Scale 1 rounds 12.35 half up to 12.4.
			assertEquals(new BigDecimal("12.4"), rs.getBigDecimal(5, 1));
			assertEquals(12, rs.getInt("N"));
			// The VARCHAR '42' parses as the number 42, while getObject and getBytes keep it as
			// text.
			assertEquals(42, rs.getInt("V"));
			assertEquals("42", rs.getObject(6));
			assertArrayEquals("42".getBytes(), rs.getBytes("V"));
			// Binary data read as text comes out as hex digits, so X'0AFF' gives "0AFF" here and
			// through getAsciiStream. getBytes, getObject and getBinaryStream give the raw bytes
			// 10 and -1.
			assertEquals("0AFF", rs.getString("X"));
			assertArrayEquals(new byte[] {10, -1}, rs.getBytes(7));
			assertArrayEquals(new byte[] {10, -1}, (byte[]) rs.getObject("X"));
			assertArrayEquals("0AFF".getBytes(), rs.getAsciiStream("X").readAllBytes());
			assertArrayEquals(new byte[] {10, -1}, rs.getBinaryStream(7).readAllBytes());
			// An empty binary value gives an ASCII stream that is already at its end and reads -1
			// at once.
			ResultSet empty = c.createStatement().executeQuery("SELECT X'' FROM g");
			assertTrue(empty.next());
			assertEquals(-1, empty.getAsciiStream(1).read());
			assertEquals(Date.valueOf("2024-01-02"), rs.getDate("DT"));
			assertEquals(Time.valueOf("03:04:05"), rs.getTime(9));
			assertEquals(Timestamp.valueOf("2024-01-02 03:04:05.5"), rs.getTimestamp("TS"));
			// A TIMESTAMP read as a date keeps only the day; read as a time, it keeps only the
			// time of day.
			assertEquals(Date.valueOf("2024-01-02"), rs.getDate("TS"));
			assertEquals(Time.valueOf("03:04:05"), rs.getTime(10));
			assertEquals(Date.valueOf("2024-01-02"), rs.getObject(8));
			Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			// With a UTC calendar the stored values are taken as UTC. For the time column that
			// gives 3*3600000 + 4*60000 + 5000 = 11045000 ms, and the date gives its midnight in
			// UTC.
			assertEquals(1704164645500L, rs.getTimestamp(10, utc).getTime());
			assertEquals(1704153600000L, rs.getDate("DT", utc).getTime());
			assertEquals(11045000L, rs.getTime("TM", utc).getTime());
			assertTrue(rs.getBoolean("F"));
			assertEquals(Boolean.TRUE, rs.getObject(11));
			assertEquals(-7, rs.getObject(1));
			assertEquals(12345678901L, rs.getObject(2));
			assertFalse(rs.wasNull());
			// A NULL INT reads as 0, and only wasNull tells it apart from a real 0; the earlier
			// read of a non-null value left wasNull false.
			assertEquals(0, rs.getInt("Z"));
			assertTrue(rs.wasNull());
			assertNull(rs.getObject(12));
			assertNull(rs.getString("Z"));
			assertFalse(rs.next());
			// Past the last row there is no current row, so getters throw.
			assertThrows(SQLException.class, () -> rs.getInt(1));
			SQLException e = assertThrows(SQLException.class, () -> rs.findColumn("nope"));
			assertTrue(e.getMessage().contains("nope"));
		}
	}

	/** A date as a timestamp, text that is no number or date, a BLOB's bytes that leave the row's locator alone, and a fraction past milliseconds. */
	@Test
	void conversions() throws Exception {
		try (Connection c = Db.connect("dsn=rsconv")) {
			Statement s = c.createStatement();
			s.execute("CREATE TABLE cv (d DATE, t VARCHAR(5), b BLOB, ts TIMESTAMP(6))");
			PreparedStatement p = c.prepareStatement("INSERT INTO cv VALUES (DATE '1969-07-20', 'abc', ?, TIMESTAMP '2020-01-02 23:05:06.123456')");
			byte[] big = new byte[150000];
			for (int i = 0; i < big.length; i++) big[i] = (byte) (i * 7);
			p.setBytes(1, big);
			p.executeUpdate();
			ResultSet rs = s.executeQuery("SELECT * FROM cv");
			assertTrue(rs.next());
			// A DATE read as a timestamp gives midnight of that day.
			assertEquals(Timestamp.valueOf("1969-07-20 00:00:00"), rs.getTimestamp(1));
			// 'abc' is neither a number nor a date, time or timestamp, so each of these getters
			// throws rather than returning a default.
			assertThrows(SQLException.class, () -> rs.getBigDecimal(2));
			assertThrows(SQLException.class, () -> rs.getDate(2));
			assertThrows(SQLException.class, () -> rs.getTime(2));
			assertThrows(SQLException.class, () -> rs.getTimestamp(2));
			// The Blob locator is taken before getBytes reads the same column, and it must still
			// read all 150000 bytes after the collection below.
			java.sql.Blob b = rs.getBlob(3);
			assertArrayEquals(big, rs.getBytes(3));
			// the bytes' own lob, once collected, leaves the row's locator alone
			System.gc();
			System.runFinalization();
			assertArrayEquals(big, b.getBytes(1, big.length));
			assertArrayEquals(big, rs.getBytes(3));
			b.free();
			// The six fraction digits are read with a UTC calendar; getTime holds only the
			// millisecond part .123 of .123456.
			assertEquals(1578006306123L, rs.getTimestamp(4, Calendar.getInstance(TimeZone.getTimeZone("UTC"))).getTime());
		}
	}

	/** Column information from the database's metadata. */
	@Test
	void metaData() throws Exception {
		try (Connection c = Db.connect("dsn=rsmeta")) {
			Statement s = c.createStatement();
			s.execute("CREATE TABLE m (id INT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY, name VARCHAR(30) NOT NULL, amt DECIMAL(8,3))");
			Statement u = c.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
			// The alias nm comes back upper-cased as both label and name, while the table and
			// schema name where the column comes from.
			ResultSetMetaData md = u.executeQuery("SELECT id, name AS nm, amt FROM m").getMetaData();
			assertEquals(3, md.getColumnCount());
			assertEquals(Types.INTEGER, md.getColumnType(1));
			assertTrue(md.isAutoIncrement(1));
			assertFalse(md.isAutoIncrement(2));
			assertTrue(md.isSigned(1));
			assertFalse(md.isSigned(2));
			assertTrue(md.isCaseSensitive(2));
			assertEquals(ResultSetMetaData.columnNoNulls, md.isNullable(2));
			assertEquals(ResultSetMetaData.columnNullable, md.isNullable(3));
			assertEquals("NM", md.getColumnLabel(2));
			assertEquals("NM", md.getColumnName(2));
			assertEquals("M", md.getTableName(2));
			assertEquals("PUBLIC", md.getSchemaName(2));
			assertEquals("VARCHAR", md.getColumnTypeName(2));
			assertEquals(30, md.getColumnDisplaySize(2));
			assertEquals(8, md.getPrecision(3));
			assertEquals(3, md.getScale(3));
			assertEquals("java.math.BigDecimal", md.getColumnClassName(3));
			assertTrue(md.isSearchable(2));
			assertFalse(md.isReadOnly(2));
			assertTrue(md.isDefinitelyWritable(2));
		}
	}

	/** Long columns come on demand, whole with getString and in chunks as streams, with and without a cache. */
	@ParameterizedTest
	@ValueSource(ints = {0, 3})
	void longColumns(int fetch) throws Exception {
		try (Connection c = Db.connect("dsn=rslong")) {
			Statement s = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			s.execute("CREATE TABLE IF NOT EXISTS l (id INT, t LONGVARCHAR, b LONGVARBINARY)");
			s.execute("DELETE FROM l");
			StringBuilder sb = new StringBuilder();
			// The 1500 numbers make 4890 digits plus 1500 commas, 6390 chars in all; each row
			// prefixes its id, so a stored value is 6391 chars.
			for (int i = 0; i < 1500; i++) sb.append(i).append(',');
			String text = sb.toString();
			for (int i = 1; i <= 5; i++) s.execute("INSERT INTO l VALUES (" + i + ", '" + i + text + "', X'01A0')");
			s.execute("INSERT INTO l VALUES (6, NULL, NULL)");
			s.setFetchSize(fetch);
			// A second, forward-only statement with the same fetch size reads the long column
			// through getString on the second row.
			Statement f = c.createStatement();
			f.setFetchSize(fetch);
			ResultSet rs = f.executeQuery("SELECT t FROM l ORDER BY id");
			assertTrue(rs.next() && rs.next());
			assertEquals("2" + text, rs.getString(1));
			rs = s.executeQuery("SELECT * FROM l ORDER BY id");
			assertEquals(Types.LONGVARCHAR, rs.getMetaData().getColumnType(2));
			assertTrue(rs.next());
			assertTrue(rs.next());
			Reader r = rs.getCharacterStream("T");
			// The buffer of text.length() + 1 chars fits the 6391-char value exactly. The loop
			// ends when read returns -1 at the end, or 0 once the buffer is full.
			char[] cb = new char[text.length() + 1];
			int k = 0;
			for (int n; (n = r.read(cb, k, cb.length - k)) > 0; ) k += n;
			assertEquals("2" + text, new String(cb, 0, k));
			assertTrue(rs.next());
			// Reading one char from the stream and closing it does not use up the value: getString
			// afterwards still returns all of it.
			InputStream in = rs.getAsciiStream(2);
			assertEquals('3', in.read());
			in.close();
			assertEquals("3" + text, rs.getString(2));
			assertArrayEquals(new byte[] {1, -96}, rs.getBinaryStream("B").readAllBytes());
			assertArrayEquals("01A0".getBytes(), rs.getAsciiStream("B").readAllBytes());
			// absolute(-1) is row 6, whose NULLs give a null reader and null bytes.
			assertTrue(rs.absolute(-1));
			assertNull(rs.getCharacterStream(2));
			assertTrue(rs.wasNull());
			assertNull(rs.getBytes(3));
			assertTrue(rs.previous());
			assertEquals("5" + text, rs.getString("T"));
		}
	}

	/** Scrolling over more rows than the cache holds, forward and backward, and with no cache. */
	@ParameterizedTest
	@ValueSource(ints = {0, 3})
	void scrolling(int fetch) throws Exception {
		try (Connection c = Db.connect("dsn=rsscroll")) {
			Statement s = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			s.execute("CREATE TABLE IF NOT EXISTS sc (id INT)");
			s.execute("DELETE FROM sc");
			for (int i = 1; i <= 10; i++) s.execute("INSERT INTO sc VALUES (" + i + ")");
			s.setFetchSize(fetch);
			ResultSet rs = s.executeQuery("SELECT id FROM sc ORDER BY id");
			assertTrue(rs.isBeforeFirst());
			for (int i = 1; i <= 10; i++) at(rs, rs.next(), i);
			assertFalse(rs.next());
			assertTrue(rs.isAfterLast());
			for (int i = 10; i >= 1; i--) at(rs, rs.previous(), i);
			assertFalse(rs.previous());
			assertTrue(rs.isBeforeFirst());
			at(rs, rs.absolute(4), 4);
			at(rs, rs.relative(2), 6);
			at(rs, rs.relative(-3), 3);
			// From row 3, relative(-5) aims at row -2, which is before the first row, so it
			// returns false and leaves the cursor there. relative(2) then counts from before the
			// first row to row 2.
			assertFalse(rs.relative(-5));
			assertTrue(rs.isBeforeFirst());
			at(rs, rs.relative(2), 2);
			// From row 2, relative(9) would reach row 11, past the 10 rows, so the cursor goes
			// after the last.
			assertFalse(rs.relative(9));
			assertTrue(rs.isAfterLast());
			at(rs, rs.absolute(-1), 10);
			assertTrue(rs.isLast());
			// Negative positions count from the end: -10 is row 1 of 10, and -11 falls before the
			// first row.
			at(rs, rs.absolute(-10), 1);
			assertTrue(rs.isFirst());
			assertFalse(rs.isLast());
			assertFalse(rs.absolute(-11));
			assertTrue(rs.isBeforeFirst());
			assertFalse(rs.absolute(11));
			assertTrue(rs.isAfterLast());
			at(rs, rs.first(), 1);
			at(rs, rs.last(), 10);
			rs.afterLast();
			at(rs, rs.previous(), 10);
			at(rs, rs.absolute(-3), 8);
			at(rs, rs.relative(1), 9);
			rs.beforeFirst();
			at(rs, rs.next(), 1);
			// After switching to reverse fetching, moves in both directions must still land on the
			// right rows.
			rs.setFetchDirection(ResultSet.FETCH_REVERSE);
			at(rs, rs.absolute(9), 9);
			for (int i = 8; i >= 1; i--) at(rs, rs.previous(), i);
			assertFalse(rs.previous());
			at(rs, rs.absolute(5), 5);
			at(rs, rs.next(), 6);
			rs.afterLast();
			for (int i = 10; i >= 1; i--) at(rs, rs.previous(), i);
			// Closing the result leaves its statement usable, as the later update shows.
			rs.close();
			assertThrows(SQLException.class, () -> rs.next());
			assertThrows(SQLException.class, rs::getMetaData);
			assertEquals(1, s.executeUpdate("INSERT INTO sc VALUES (11)"));
		}
	}

	/**
	 * Checks that a move succeeded and landed on the given row. The ids run 1 to 10 in order, so
	 * the id read must also equal getRow.
	 */
	static void at(ResultSet rs, boolean moved, int row) throws SQLException {
		assertTrue(moved, "to row " + row);
		assertEquals(row, rs.getInt(1));
		assertEquals(row, rs.getRow());
		assertFalse(rs.isBeforeFirst() || rs.isAfterLast());
	}
}

/*
 * Tests Blob and Clob values fetched from result sets: length, 1-based reads and searches,
 * streaming, in-place writes and truncation. Each changed value is then stored with setBlob or
 * setClob and the row read back. blob runs on a shared socket with a 70000-byte write, so the
 * stream covers a long value; clob runs with mts=1. errors checks the argument checks made before
 * any request, and that a plain binary column cannot be read as a Blob.
 */
package ids.sql;

import static org.junit.jupiter.api.Assertions.*;

import ids.Db;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import org.junit.jupiter.api.Test;

class LobTest {
	/** A Blob read, searched, streamed in chunks and skipped through, written, cut, stored back with setBlob and read again. */
	@Test
	void blob() throws Exception {
		try (Connection c = Db.connect("dsn=lobs")) {
			Statement s = c.createStatement();
			s.executeUpdate("CREATE TABLE b (id INT, v BLOB)");
			s.executeUpdate("INSERT INTO b VALUES (1, X'0102030405'), (2, X'0405')");
			ResultSet rs = s.executeQuery("SELECT v FROM b ORDER BY id");
			assertTrue(rs.next());
			Blob b = rs.getBlob(1);
			assertTrue(rs.next());
			Blob p = rs.getBlob("v");
			assertEquals(5, b.length());
			// Positions are 1-based: getBytes(2, 2) gives bytes 2 and 3, and asking for 10 from
			// position 4 stops at the end after two.
			assertArrayEquals(new byte[] {2, 3}, b.getBytes(2, 2));
			assertArrayEquals(new byte[] {4, 5}, b.getBytes(4, 10));
			// {3,4} starts at 3; p holds {4,5}, found at 4 when searching from 2, but not from 5,
			// where only one byte remains.
			assertEquals(3, b.position(new byte[] {3, 4}, 1));
			assertEquals(-1, b.position(new byte[] {3, 5}, 1));
			assertEquals(4, b.position(p, 2));
			assertEquals(-1, b.position(p, 5));
			byte[] big = new byte[70000];
			for (int i = 0; i < big.length; i++) big[i] = (byte) (i * 7);
			// Writing at 4 overwrites the last two bytes and extends the value: 3 kept bytes plus
			// 70000 gives 70003.
			assertEquals(big.length, b.setBytes(4, big));
			assertEquals(70003, b.length());
			InputStream in = b.getBinaryStream();
			byte[] all = in.readAllBytes();
			assertEquals(70003, all.length);
			// all[2] is the untouched third original byte, and all[70002] is the last byte
			// written.
			assertEquals(3, all[2]);
			assertEquals(big[69999], all[70002]);
			in = b.getBinaryStream();
			assertEquals(2, in.read(new byte[2]));
			// After reading 2, skipping 66000 reaches index 66002. After that read, 70003 - 66003
			// = 4000 bytes remain, so a skip of 5000 moves only 4000 and the next read is end of
			// stream.
			assertEquals(66000, in.skip(66000));
			assertEquals(all[66002] & 255, in.read());
			assertEquals(4000, in.skip(5000));
			assertEquals(-1, in.read());
			// Cutting to 6 keeps 1, 2, 3 and the first three written bytes, i * 7 for i = 0, 1, 2,
			// which are 0, 7, 14; row 2 later reads these back.
			b.truncate(6);
			assertEquals(6, b.length());
			PreparedStatement u = c.prepareStatement("UPDATE b SET v = ? WHERE id = ?");
			u.setBlob(1, b);
			u.setInt(2, 2);
			assertEquals(1, u.executeUpdate());
			rs = s.executeQuery("SELECT v FROM b WHERE id = 2");
			assertTrue(rs.next());
			assertArrayEquals(new byte[] {1, 2, 3, 0, 7, 14}, rs.getBlob(1).getBytes(1, 10));
			b.free();
		}
	}

	/** A Clob read, searched, streamed, written, cut, stored back with setClob and read again. */
	@Test
	void clob() throws Exception {
		try (Connection c = Db.connect("dsn=lobs2&mts=1")) {
			Statement s = c.createStatement();
			s.executeUpdate("CREATE TABLE k (id INT, v CLOB)");
			s.executeUpdate("INSERT INTO k VALUES (1, 'hello world'), (2, 'wor')");
			ResultSet rs = s.executeQuery("SELECT v FROM k ORDER BY id");
			assertTrue(rs.next());
			Clob k = rs.getClob(1);
			// getString still reads the column after getClob.
			assertEquals("hello world", rs.getString(1));
			assertTrue(rs.next());
			Clob p = rs.getClob(1);
			assertEquals(11, k.length());
			assertEquals("world", k.getSubString(7, 5));
			// Searching for "o" from 6 passes the o of hello at 5 and finds the one in world at 8.
			assertEquals(8, k.position("o", 6));
			assertEquals(-1, k.position("x", 1));
			assertEquals(7, k.position(p, 1));
			Reader r = k.getCharacterStream();
			char[] cs = new char[20];
			assertEquals(11, r.read(cs));
			assertEquals("hello world", new String(cs, 0, 11));
			k.setString(1, "HELLO");
			// Writes one character of "!!" at position 12, just past the end, so the length grows
			// from 11 to 12.
			k.setString(12, "!!", 1, 1);
			assertEquals(12, k.length());
			assertEquals("HELLO world!", k.getSubString(1, 20));
			// Truncating to 9 leaves "HELLO wor", which row 2 then holds.
			k.truncate(9);
			PreparedStatement u = c.prepareStatement("UPDATE k SET v = ? WHERE id = 2");
			u.setClob(1, k);
			assertEquals(1, u.executeUpdate());
			rs = s.executeQuery("SELECT v FROM k WHERE id = 2");
			assertTrue(rs.next());
			assertEquals("HELLO wor", rs.getClob(1).getSubString(1, 20));
		}
	}

	/** Positions below 1 are refused before any request; a value with no descriptor is no LOB. */
	@Test
	void errors() throws Exception {
		try (Connection c = Db.connect("dsn=lobs3")) {
			ResultSet rs = c.createStatement().executeQuery("VALUES (CAST(X'01' AS BLOB), X'01')");
			assertTrue(rs.next());
			Blob b = rs.getBlob(1);
			// Position 0 for getBytes and start 0 for position each fail with a message naming
			// which argument is below 1.
			assertEquals("1st parameter < 1", assertThrows(SQLException.class, () -> b.getBytes(0, 1)).getMessage());
			assertEquals("2nd parameter < 1", assertThrows(SQLException.class, () -> b.position(b, 0)).getMessage());
			// Column 2 is a plain binary value with no LOB descriptor, so getBlob refuses it.
			assertEquals("Foreign LOB data", assertThrows(SQLException.class, () -> rs.getBlob(2)).getMessage());
		}
	}
}

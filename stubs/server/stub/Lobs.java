// Stand-in server: Blob and Clob values kept per connection. A LOB handed out keeps the content the
// database gave (a Blob's bytes as ISO-8859-1 chars, so both kinds are Strings) and is read,
// searched, written and cut here; bound as a parameter it becomes a database Blob or Clob again.
// Descriptor: 4-byte handle, 4-byte length (bytes or chars), then 4 for a Blob or 5 for a Clob.
package stub;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

class Lobs {
	static final Map<Session, Map<Integer, String>> kept = Collections.synchronizedMap(new WeakHashMap<>());
	static final AtomicInteger handles = new AtomicInteger();

	static Map<Integer, String> of(Session s) {
		return kept.computeIfAbsent(s, k -> new ConcurrentHashMap<>());
	}

	/** The descriptor of a database Blob or Clob, whose content the connection keeps from now on. */
	static byte[] describe(Session s, Object lob) throws SQLException {
		boolean clob = lob instanceof Clob;
		String v = clob ? ((Clob) lob).getSubString(1, (int) ((Clob) lob).length())
				: new String(((Blob) lob).getBytes(1, (int) ((Blob) lob).length()), StandardCharsets.ISO_8859_1);
		int h = handles.incrementAndGet();
		of(s).put(h, v);
		return ByteBuffer.allocate(9).putInt(h).putInt(v.length()).put((byte) (clob ? 5 : 4)).array();
	}

	/** The content a descriptor of this connection stands for. */
	static String get(Session s, byte[] d) throws SQLException {
		String v = d == null || d.length != 9 ? null : of(s).get(ByteBuffer.wrap(d).getInt());
		if (v == null) throw new SQLException("Invalid LOB locator", "0F001");
		return v;
	}

	/** A descriptor turned back into a database Blob or Clob, the value to bind. */
	static Object value(Session s, byte[] d) throws SQLException {
		String v = get(s, d);
		if (d[8] == 5) {
			Clob c = s.db.createClob();
			c.setString(1, v);
			return c;
		}
		Blob b = s.db.createBlob();
		b.setBytes(1, v.getBytes(StandardCharsets.ISO_8859_1));
		return b;
	}

	/** How the wire carries content: a Clob's text in the connection's charset, a Blob's bytes as they are. */
	static Charset charset(Server srv, boolean clob) {
		return clob ? Charset.forName(srv.charset) : StandardCharsets.ISO_8859_1;
	}

	/** A row's LOB value: the descriptor's 2-byte length, the descriptor, then the content. */
	static byte[] row(Server srv, Object lob) throws SQLException {
		byte[] d = describe(srv.session, lob);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(d.length >> 8);
		b.write(d.length);
		b.writeBytes(d);
		b.writeBytes(get(srv.session, d).getBytes(charset(srv, lob instanceof Clob)));
		return b.toByteArray();
	}

	/** pos, when it is at most max; else the database's error. */
	static int at(int pos, int max) throws SQLException {
		if (pos > max) throw new SQLException("Invalid position: " + pos, "22011");
		return pos;
	}

	/**
	 * 192 free; by low bits (200 more for a Clob): 1 and 2 position of bytes (text) or of a LOB,
	 * 3 read, 4 stream chunk, 6 write (an empty array cuts the value there).
	 */
	static boolean handle(Server srv, Stmt st, int code) throws Exception {
		int op = code & 7;
		if (code < 192 || code > 206 || code == 200 || op == 5 || op == 7) return false;
		// every field of the request is read before an error can cut it short
		byte[] d = srv.readArray(), b = null;
		int pos = op == 0 ? 0 : srv.readInt(), n = op == 3 ? srv.readInt() : 0;
		if (op == 1 || op == 2 || op == 6) b = srv.readArray();
		Map<Integer, String> m = of(srv.session);
		String v = get(srv.session, d);
		Charset cs = charset(srv, code > 200);
		int h = ByteBuffer.wrap(d).getInt();
		switch (op) {
		case 0:
			m.remove(h);
			srv.reply(200, null);
			break;
		case 1:
		case 2:
			String p = op == 2 ? get(srv.session, b) : new String(b, cs);
			srv.reply(200, null);
			srv.sendInt(v.indexOf(p, pos - 1) + 1);
			break;
		case 3:
			String part = v.substring(at(pos, v.length() + 1) - 1, Math.min(v.length(), pos - 1 + n));
			srv.reply(200, null);
			srv.sendArray(part.getBytes(cs));
			break;
		case 4:
			byte[] all = v.getBytes(cs);
			pos = Math.min(pos, all.length);
			n = Math.min(65536, all.length - pos);
			srv.reply(pos + n < all.length ? 200 : 204, null);
			srv.sendInt(n);
			srv.buf.write(all, pos, n);
			break;
		case 6:
			StringBuilder sb = new StringBuilder(v);
			String x = new String(b, cs);
			if (b.length == 0) sb.setLength(at(pos, v.length()));
			else {
				if (sb.length() < pos - 1) sb.setLength(pos - 1);
				sb.replace(pos - 1, pos - 1 + x.length(), x);
			}
			m.put(h, sb.toString());
			srv.reply(200, null);
		}
		return true;
	}
}

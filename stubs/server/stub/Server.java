// Stand-in for the middleware database server that the driver talks to: it speaks the driver's
// protocol on a TCP port and hands the SQL to an embedded HSQLDB database, one in memory per dsn.
// Usage: java stub.Server <port>
package stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class Server extends Wire implements Runnable {
	static final String HEAD = "Server: IDS-Server/4.1.4\r\n";

	final Socket sock;
	Session session;
	/** the statement of a socket of its own, which requests without a sid reach */
	Stmt own;
	/** HTTP mode: contexts (servers without a socket) by the cookie that POSTs carry */
	static final Map<String, Server> contexts = new ConcurrentHashMap<>();
	static final AtomicInteger keys = new AtomicInteger();
	Feed feed;

	Server(Socket sock) {
		this.sock = sock;
	}

	public static void main(String[] args) throws IOException {
		serve(new ServerSocket(Integer.parseInt(args[0])));
	}

	/** Starts the server on a free loopback port and returns the port. */
	public static int start() throws IOException {
		ServerSocket ss = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> serve(ss));
		t.setDaemon(true);
		t.start();
		return ss.getLocalPort();
	}

	static void serve(ServerSocket ss) {
		try {
			while (true) {
				Thread t = new Thread(new Server(ss.accept()));
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException e) {
		}
	}

	/** The key=value pairs of a request path's query, quotes and %XX taken off. */
	static Map<String, String> query(String path) {
		Map<String, String> q = new HashMap<>();
		int i = path.indexOf('?');
		for (String kv : path.substring(i + 1).split("[&;]")) {
			int e = kv.indexOf('=');
			if (e < 0) continue;
			String v = URLDecoder.decode(kv.substring(e + 1).replace("+", "%2B"), StandardCharsets.UTF_8);
			if (v.length() > 1 && (v.charAt(0) == '\'' || v.charAt(0) == '"')) v = v.substring(1, v.length() - 1);
			q.put(kv.substring(0, e), v);
		}
		return q;
	}

	public void run() {
		try {
			if (sock != null) setStreams(sock.getInputStream(), sock.getOutputStream());
			while (true) {
				int b = in.read();
				if (b < 0) break;
				if (b == 'G') {
					if (get("G" + readLine())) continue;
					break;
				}
				if (b == 'P') {
					readLine();
					post();
					break;
				}
				if (b != 0xA5) throw new IOException("Bad request " + b);
				int t = read(), sid = -1;
				if (t == 4) {
					sid = readInt();
					t = read();
				}
				handle(t, sid == -1 ? own : sid == 0 ? null : session.stmts.get(sid));
			}
		} catch (Exception e) {
		} finally {
			try {
				if (feed != null) {
					contexts.values().remove(this);
					feed.replies.add(feed.reply());
				}
				if (sock != null) sock.close();
				if (own != null) own.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * A GET: the connection's handshake, the start of SSL, or a statement's open; false after the
	 * gateway's answer (a cgi whose last segment holds idsa or idsc), which names this server.
	 */
	boolean get(String line) throws Exception {
		while (readLine().length() > 0);
		String path = line.substring(4, line.lastIndexOf(' '));
		String cgi = path.substring(0, Math.max(path.indexOf("/conn"), 0));
		int i = cgi.lastIndexOf('/');
		if (i < cgi.lastIndexOf("idsa") || i < cgi.lastIndexOf("idsc")) {
			sendText("HTTP/1.0 200 OK\r\n" + HEAD + "idss-server: " + sock.getLocalAddress().getHostAddress() + ':'
					+ sock.getLocalPort() + "\r\nContent-Length: 0\r\n\r\n");
			flush();
			return false;
		}
		Map<String, String> q = query(path);
		if (q.containsKey("open")) {
			Session s = Session.all.get(Integer.parseInt(q.get("open")));
			if (session == null) {
				// a socket of the statement's own
				session = s;
				charset = s.charset;
				own = s.open(path);
				reply(200, null);
				flush();
				if (s.ssl) ssl();
			} else {
				reply(201, null);
				sendInt(session.open(path).sid);
				flush();
			}
		} else if (q.containsKey("ssl") && !q.containsKey("dsn")) {
			sendText("HTTP/1.0 202 SSL\r\n" + HEAD + "\r\n");
			flush();
			ssl();
		} else {
			session = new Session(q.getOrDefault("dsn", "default"));
			session.ssl = out instanceof SslServer;
			if (q.containsKey("charSet")) session.charset = charset = q.get("charSet");
			sendText("HTTP/1.0 200 OK\r\n" + HEAD + "\r\n");
			sendInt(1);
			sendInt(session.db.getTransactionIsolation() | (session.db.isReadOnly() ? 0x1000 : 0));
			sendString(session.db.getCatalog());
			sendInt(session.tid);
			flush();
		}
		return true;
	}

	/**
	 * HTTP mode: a POST's body goes to the context its cookie names (a new one without), and the
	 * reply's body is what the context wrote before it wanted more.
	 */
	void post() throws Exception {
		int len = 0;
		String key = null;
		Server ctx = null;
		for (String h; (h = readLine()).length() > 0;) {
			String l = h.toLowerCase();
			if (l.startsWith("content-length:")) len = Integer.parseInt(h.substring(15).trim());
			if (l.startsWith("cookie:")) ctx = contexts.get(h.substring(7).trim());
		}
		if (ctx == null) {
			ctx = new Server(null);
			ctx.in = ctx.feed = new Feed();
			ctx.out = ctx.feed.sent;
			contexts.put(key = "ids=" + keys.incrementAndGet(), ctx);
			Thread t = new Thread(ctx);
			t.setDaemon(true);
			t.start();
		}
		ctx.feed.bodies.add(readBytes(len));
		byte[] r = ctx.feed.replies.take();
		sendText("HTTP/1.0 200 OK\r\n" + HEAD + (key == null ? "" : "Set-Cookie: " + key + "\r\n")
				+ "Content-Length: " + r.length + "\r\n\r\n");
		send(r);
		flush();
	}

	/**
	 * HTTP mode: the bodies of a context's POSTs read as one stream. When the context wants more
	 * than has come, what it wrote since is the reply; ten idle minutes end it.
	 */
	static class Feed extends InputStream {
		final BlockingQueue<byte[]> bodies = new LinkedBlockingQueue<>(), replies = new LinkedBlockingQueue<>();
		final ByteArrayOutputStream sent = new ByteArrayOutputStream();
		byte[] b;
		int pos;

		public int read() throws IOException {
			byte[] one = new byte[1];
			return read(one, 0, 1) < 0 ? -1 : one[0] & 255;
		}

		public int read(byte[] d, int off, int len) throws IOException {
			while (b == null || pos == b.length) {
				if (b != null) replies.add(reply());
				try {
					b = bodies.poll(10, TimeUnit.MINUTES);
				} catch (InterruptedException e) {
				}
				if (b == null) return -1;
				pos = 0;
			}
			len = Math.min(len, b.length - pos);
			System.arraycopy(b, pos, d, off, len);
			pos += len;
			return len;
		}

		byte[] reply() {
			byte[] r = sent.toByteArray();
			sent.reset();
			return r;
		}
	}

	void ssl() throws IOException {
		SslServer s = new SslServer(in, out, true);
		setStreams(s.getInputStream(), s.getOutputStream());
	}

	void handle(int code, Stmt st) throws Exception {
		try {
			switch (code) {
			case 0xA0:
				execute(st, readString());
				break;
			case 69:
				rows(st, readInt());
				break;
			case 1: {
				SQLWarning w = st == null ? session.db.getWarnings() : st.st.getWarnings();
				if (st == null) session.db.clearWarnings();
				else st.st.clearWarnings();
				reply(200, null);
				sendArray(w == null ? null : remark(w).getBytes(StandardCharsets.UTF_8));
				break;
			}
			case 25:
				if (st.rs != null) st.rs.close();
				st.rs = null;
				reply(200, null);
				break;
			case 128:
				if (st == null) session.close();
				else st.close();
				if (st == own) own = null;
				reply(200, null);
				break;
			default:
				if (!Handlers.handle(this, st, code))
					throw new SQLException("Unknown request " + code, "S1000");
			}
		} catch (SQLException e) {
			buf.reset();
			reply(500, remark(e));
		}
		flush();
	}

	/** "[STATE] text (code)" for each exception of the chain, one a line. */
	static String remark(SQLException e) {
		StringBuilder sb = new StringBuilder();
		for (; e != null; e = e.getNextException())
			sb.append(sb.length() > 0 ? "\n" : "").append('[').append(e.getSQLState()).append("] ")
					.append(e.getMessage()).append(" (").append(e.getErrorCode()).append(')');
		return sb.toString();
	}

	/** Runs SQL; a result answers its negated column count and descriptors. */
	void execute(Stmt st, String sql) throws Exception {
		if (st.batch != null) {
			st.batch.add(sql);
			return;
		}
		boolean query = sql.trim().length() > 0 && st.st.execute(sql);
		reply(200, null);
		result(st, query ? st.st.getResultSet() : null, st.st.getMaxFieldSize());
	}

	/** The count of a statement's current result (with the width when width >= 0), then the columns. */
	void result(Stmt st, ResultSet rs, int width) throws Exception {
		boolean query = (st.rs = rs) != null;
		int n = query ? st.rs.getMetaData().getColumnCount() : 0;
		sendInt(query ? -n : Math.max(st.st.getUpdateCount(), 0));
		if (width >= 0) sendInt(width);
		if (query) describe(st.rs.getMetaData());
	}

	void describe(ResultSetMetaData md) throws Exception {
		for (int i = 1; i <= md.getColumnCount(); i++) {
			int lt = Results.longType(md, i);
			sendInt(lt != 0 ? lt : type(md.getColumnType(i)));
			sendInt(lt != 0 ? -1 : md.getScale(i));
			sendInt(md.getPrecision(i));
			int t = md.getColumnType(i);
			sendInt(md.isNullable(i) & 3 | (t == Types.BLOB || t == Types.CLOB ? 4 : 0) | (md.isSigned(i) ? 0 : 8));
			sendString(md.getColumnLabel(i));
			sendString(md.getColumnTypeName(i));
		}
	}

	/** The driver's code for a database type: it knows no BOOLEAN. */
	static int type(int t) {
		return t == Types.BOOLEAN ? Types.BIT : t;
	}

	/** Up to |n| rows from the cursor on, backward when n is negative; -1 ends them short. */
	void rows(Stmt st, int n) throws Exception {
		ResultSet rs = st.rs();
		reply(200, null);
		for (int k = 0; k < Math.abs(n); k++) {
			if (!(n > 0 ? rs.next() : rs.previous())) {
				sendInt(-1);
				break;
			}
			row(rs);
		}
	}

	void row(ResultSet rs) throws Exception {
		ResultSetMetaData md = rs.getMetaData();
		int n = md.getColumnCount();
		sendInt(n);
		for (int i = 1; i <= n; i++) sendArray(value(rs, i, type(md.getColumnType(i))));
	}

	/** A value as rows carry it: numbers big-endian, floats as their bits, text in the charset. */
	byte[] value(ResultSet rs, int i, int type) throws Exception {
		Object o = rs.getObject(i);
		// a long column's value is fetched with 66
		if (o == null || Results.longType(rs.getMetaData(), i) != 0) return null;
		return type == Types.BLOB || type == Types.CLOB ? Lobs.row(this, o) : encode(o, type);
	}

	/** A value of a row or an OUT parameter: numbers big-endian, floats as their bits, else text. */
	byte[] encode(Object o, int type) throws Exception {
		switch (type) {
		case Types.BIT:
			return bytes(o instanceof Boolean ? ((Boolean) o ? 1 : 0) : ((Number) o).longValue(), 1);
		case Types.TINYINT:
			return bytes(((Number) o).longValue(), 1);
		case Types.SMALLINT:
			return bytes(((Number) o).longValue(), 2);
		case Types.INTEGER:
			return bytes(((Number) o).longValue(), 4);
		case Types.BIGINT:
			return bytes(((Number) o).longValue(), 8);
		case Types.REAL:
			return bytes(Float.floatToIntBits(((Number) o).floatValue()), 4);
		case Types.FLOAT:
		case Types.DOUBLE:
			return bytes(Double.doubleToLongBits(((Number) o).doubleValue()), 8);
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			return (byte[]) o;
		}
		return (o instanceof BigDecimal ? ((BigDecimal) o).toPlainString() : o.toString()).getBytes(charset);
	}

	static byte[] bytes(long v, int n) {
		byte[] b = new byte[n];
		for (int i = n; --i >= 0; v >>= 8) b[i] = (byte) v;
		return b;
	}
}

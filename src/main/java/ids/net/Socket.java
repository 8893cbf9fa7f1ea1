package ids.net;

import ids.ssl.SSLContext;
import ids.ssl.SSLSocket;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Buffered byte channel to the server. Writes gather in a buffer until flushOutput; reads come
 * through a buffered stream that peek can look into. A socket made to share another one uses that
 * socket's streams and buffer, so their exchanges stay in one order.
 * Socket types: 1 SOCKS4, 2 SOCKS5, 4 HTTP proxy (any of them tried in the order 4, 2, 1: a SOCKS
 * proxy hangs up on an HTTP request, while an HTTP proxy waits for a line end after SOCKS bytes),
 * 8 HTTP mode (each exchange a POST of its own), 16 named pipe.
 */
public
class Socket {

	//	the connection, and the proxy's address and login (setProxy fills them)

	protected java.net.Socket sock;
	protected String host, uid, pwd;
	protected int port;

	protected InputStream in;
	protected OutputStream out;
	protected ByteArrayOutputStream buf;

	private int size, type;
	private boolean shared, forward;
	private Socket owner;
	private RandomAccessFile pipe;
	private String cookie;
	private SSLContext context;
	private String toHost, toCgi;
	private int toPort;

	public static final byte[]
	TWO_CRLF = newBytes("\r\n\r\n"),
	HTTP_2CRLF = newBytes(" HTTP/1.0\r\n\r\n");

	public
	Socket(int bufferSize) {
		size = bufferSize;
	}

	//	byte and string conversion, one byte a char

	public static
	byte[] newBytes(String s) {
		return s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	public static
	String newString(byte[] b) {
		return new String(b, java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	/**
	 * Escapes what a request line cannot carry: controls, space, '%' and non-ASCII chars become
	 * %XX of their UTF-8 bytes.
	 */
	public static
	String encode(String s) {
		StringBuffer sb = new StringBuffer();
		byte[] b = s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		for(int i = 0; i < b.length; i++) {
			int c = b[i] & 0xFF;
			if(c <= ' ' || c == '%' || c >= 0x7F)
				sb.append('%').append(Character.forDigit(c >> 4, 16)).append(Character.forDigit(c & 15, 16));
			else sb.append((char)c);
		}
		return sb.toString();
	}

	//	socket control

	public
	void setSocketType(int type) {
		this.type = type;
	}

	public
	int getSocketType() {
		return type;
	}

	/**
	 * Connects to host and port in the socket type in force and returns that type.
	 */
	public
	int newSocket(String host, int port, String cgi) throws IOException {
		toHost = host; toPort = port; toCgi = cgi;
		if((type & 16) != 0) {
			// host is the pipe's name, \\machine\pipe\jdbc_ids, which Windows opens as a file
			pipe = new RandomAccessFile(host, "rw");
			setStreams(new FileInputStream(pipe.getFD()), new FileOutputStream(pipe.getFD()));
			return type;
		}
		if((type & 8) != 0) {
			// each request connects (post); this one only keeps the read timeout
			sock = new java.net.Socket();
			in = new Reply(size);
			if(buf == null) buf = new ByteArrayOutputStream(size);
			return type;
		}
		if(this.host == null || (type & 7) == 0) {
			connect(host, port);
			return type;
		}
		IOException e = null;
		for(int t = 4; t > 0; t >>= 1) if((type & t) != 0) try {
			connect(this.host, this.port);
			if(t == 4) tunnel();
			else if(t == 2) socks5();
			else socks4();
			return type = t;
		} catch(IOException x) {
			closeSocket();
			if(buf != null) buf.reset();
			e = x;
		}
		throw e;
	}

	private
	void connect(String host, int port) throws IOException {
		sock = new java.net.Socket(host, port);
		sock.setTcpNoDelay(true);
		setStreams(sock.getInputStream(), sock.getOutputStream());
	}

	/**
	 * HTTP proxy: a tunnel by CONNECT. Where the proxy refuses one, the GET goes to it to forward
	 * (flushOutput), and the Via header of its reply turns the connection to HTTP mode.
	 */
	private
	void tunnel() throws IOException {
		send("CONNECT " + toHost + ':' + toPort + " HTTP/1.0\r\n" + auth() + "\r\n");
		flushOutput();
		String r = readLn();
		if(!r.startsWith("HTTP/")) throw new IOException("Not an HTTP proxy");
		while(readLn().length() > 0);
		if(r.startsWith("2", 9)) return;
		if(r.startsWith("407", 9)) throw new IOException(r);
		sock.close();
		connect(host, port);
		forward = true;
	}

	private
	String auth() {
		return uid == null ? "" : "Proxy-Authorization: Basic " + java.util.Base64.getEncoder()
			.encodeToString(newBytes(uid + ':' + (pwd == null ? "" : pwd))) + "\r\n";
	}

	/**
	 * SOCKS5 (RFC 1928), with user and password (RFC 1929) when proxy_uid is set; the server's
	 * name goes to the proxy to resolve.
	 */
	private
	void socks5() throws IOException {
		send(uid == null ? 0x050100 : 0x05020002, uid == null ? 3 : 4);
		flushOutput();
		int m = read(2);
		if(m == 0x0502) {
			byte[] u = newBytes(uid), p = newBytes(pwd == null ? "" : pwd);
			send(1); send(u.length); send(u); send(p.length); send(p);
			flushOutput();
			if(read(2) != 0x0100) throw new IOException("SOCKS5 login refused");
		} else if(m != 0x0500) throw new IOException("Not a SOCKS5 proxy");
		byte[] h = newBytes(toHost);
		send(0x05010003, 4); send(h.length); send(h); send(toPort, 2);
		flushOutput();
		if(read(2) != 0x0500) throw new IOException("SOCKS5 connect refused");
		read();
		m = read();
		readBytes((m == 1 ? 4 : m == 4 ? 16 : read()) + 2);
	}

	/**
	 * SOCKS4: the server's IPv4 address resolved here, proxy_uid as the user id.
	 */
	private
	void socks4() throws IOException {
		send(0x0401, 2); send(toPort, 2);
		send(java.net.InetAddress.getByName(toHost).getAddress());
		if(uid != null) send(uid);
		send(0);
		flushOutput();
		if(read(2) != 0x5A) throw new IOException("SOCKS4 connect refused");
		readBytes(6);
	}

	/**
	 * With share, this socket uses the streams of lock; otherwise it opens a connection of its own
	 * to the same place, of the same type and through the same proxy.
	 */
	public
	void newSocket(Socket lock, boolean share) throws IOException {
		type = lock.type;
		if(shared = share) {
			owner = lock;
			sock = lock.sock;
			in = lock.in;
			out = lock.out;
			buf = lock.buf;
			context = lock.context;
		} else {
			host = lock.host; port = lock.port;
			uid = lock.uid; pwd = lock.pwd;
			newSocket(lock.toHost, lock.toPort, lock.toCgi);
			if(sock != null && lock.sock != null) sock.setSoTimeout(lock.sock.getSoTimeout());
		}
	}

	protected
	void setStreams(InputStream is, OutputStream os) {
		in = new BufferedInputStream(is, size);
		out = os;
		if(buf == null) buf = new ByteArrayOutputStream(size);
	}

	/**
	 * A sharing socket only lets go of the streams; the owner closes the connection.
	 */
	public
	void closeSocket() {
		try {
			if(!shared && sock != null) sock.close();
			if(!shared && pipe != null) pipe.close();
		} catch(IOException e) {}
		pipe = null;
		sock = null;
		in = null;
		out = null;
		shared = false;
	}

	//	SSL

	public
	void enableSSL(SSLContext ctx) throws IOException {
		flushOutput();
		SSLSocket ssl = new SSLSocket(ctx, in, (type & 8) != 0 ? new Post() : out);
		in = new BufferedInputStream(ssl.getInputStream(), size);
		out = ssl.getOutputStream();
		context = ctx;
	}

	public
	boolean onSSL() {
		return context != null;
	}

	public
	SSLContext getContext() {
		return context;
	}

	//	writing

	public
	void send(int b) throws IOException {
		buf.write(b);
	}

	/**
	 * The low nBytes bytes of value, most significant first.
	 */
	public
	void send(int value, int nBytes) throws IOException {
		while(--nBytes >= 0) buf.write(value >> (nBytes << 3));
	}

	public
	void send(byte[] b) throws IOException {
		buf.write(b, 0, b.length);
	}

	public
	void send(byte[] b, int off, int len) throws IOException {
		buf.write(b, off, len);
	}

	public
	void send(String s) throws IOException {
		send(newBytes(s));
	}

	/**
	 * The tag with the width of n in its low bits, then n in that many bytes (1 to 4).
	 */
	public
	void sendObj(int tag, int n) throws IOException {
		int w = 1;
		while(w < 4 && (n >>> (w << 3)) != 0) w++;
		send(tag | w);
		send(n, w);
	}

	public
	void flushOutput() throws IOException {
		if((type & 8) != 0 && context == null) {
			if(buf.size() > 0) (shared ? owner : this).post(buf);
			return;
		}
		if(forward) {
			// the GET goes to the HTTP proxy to forward: the whole URL, and the login after its line
			forward = false;
			byte[] b = buf.toByteArray();
			int i = newString(b).indexOf('\n') + 1;
			buf.reset();
			send("GET http://" + toHost + ':' + toPort);
			send(b, 4, i - 4);
			send(auth());
			send(b, i, b.length - i);
		}
		if(buf.size() > 0) {
			buf.writeTo(out);
			buf.reset();
		}
		out.flush();
	}

	/**
	 * HTTP mode: the request bytes go as the body of a POST to <cgi>/conn on a connection of their
	 * own (through the HTTP proxy if there is one), and the reply's body is what read returns
	 * next. The cookie the server sets names the session from one request to the next.
	 */
	private
	void post(ByteArrayOutputStream body) throws IOException {
		java.net.Socket s = sock;
		boolean proxy = host != null;
		sock = new java.net.Socket(proxy ? host : toHost, proxy ? port : toPort);
		sock.setSoTimeout(s.getSoTimeout());
		s.close();
		((Reply)in).set(sock.getInputStream());
		OutputStream out = sock.getOutputStream();
		out.write(newBytes("POST " + (proxy ? "http://" + toHost + ':' + toPort : "") + toCgi
			+ "/conn HTTP/1.0\r\n" + auth() + (cookie == null ? "" : "Cookie: " + cookie + "\r\n")
			+ "Content-Length: " + body.size() + "\r\n\r\n"));
		body.writeTo(out);
		body.reset();
		out.flush();
		String r = readLn();
		if(!r.startsWith("200", 9)) throw new IOException(r);
		while((r = readLn()).length() > 0)
			if(r.regionMatches(true, 0, "Set-Cookie:", 0, 11)) cookie = r.substring(11).split(";")[0].trim();
	}

	/**
	 * HTTP mode: one stream for the replies, which each request points at its connection, so the
	 * sockets that share it read the latest reply.
	 */
	private static
	class Reply extends BufferedInputStream {
		Reply(int size) {
			super(null, size);
		}

		void set(InputStream is) {
			in = is;
			pos = count = 0;
			markpos = -1;
		}
	}

	/**
	 * HTTP mode under SSL: the records gather here and each flush POSTs them; the reply, whose
	 * headers post reads from in, holds the records back.
	 */
	private
	class Post extends ByteArrayOutputStream {
		final InputStream reply = in;

		public void flush() throws IOException {
			InputStream ssl = in;
			in = reply;
			if(count > 0) post(this);
			in = ssl;
		}
	}

	//	reading

	public
	int read() throws IOException {
		int c = in.read();
		if(c < 0) throw new EOFException("Connection closed by server");
		return c;
	}

	/**
	 * n bytes, most significant first.
	 */
	public
	int read(int n) throws IOException {
		int r = 0;
		while(--n >= 0) r = (r << 8) | read();
		return r;
	}

	public
	byte[] readBytes(int n) throws IOException {
		byte[] b = new byte[n];
		readBytes(b, 0, n);
		return b;
	}

	public
	void readBytes(byte[] b, int off, int len) throws IOException {
		while(len > 0) {
			int n = in.read(b, off, len);
			if(n < 0) throw new EOFException("Connection closed by server");
			off += n;
			len -= n;
		}
	}

	/**
	 * A line of text without its CR LF.
	 */
	public
	String readLn() throws IOException {
		StringBuffer sb = new StringBuffer();
		int c;
		while((c = read()) != '\n')
			if(c != '\r') sb.append((char)c);
		return sb.toString();
	}

	public
	int peek() throws IOException {
		in.mark(1);
		int c = read();
		in.reset();
		return c;
	}

	/**
	 * Drops what has arrived and is not read.
	 */
	public
	void flushInput() throws IOException {
		in.skip(in.available());
	}
}

package ids.net;

import ids.ssl.SSLContext;
import ids.ssl.SSLSocket;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Buffered byte channel to the server. Writes gather in a buffer until flushOutput; reads come
 * through a buffered stream that peek can look into. A socket made to share another one uses that
 * socket's streams and buffer, so their exchanges stay in one order.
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
	private boolean shared;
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
		sock = new java.net.Socket(host, port);
		sock.setTcpNoDelay(true);
		setStreams(sock.getInputStream(), sock.getOutputStream());
		return type;
	}

	/**
	 * With share, this socket uses the streams of lock; otherwise it opens a connection of its own
	 * to the same place, of the same type and through the same proxy.
	 */
	public
	void newSocket(Socket lock, boolean share) throws IOException {
		if(shared = share) {
			sock = lock.sock;
			in = lock.in;
			out = lock.out;
			buf = lock.buf;
			context = lock.context;
		} else {
			host = lock.host; port = lock.port;
			uid = lock.uid; pwd = lock.pwd;
			type = lock.type;
			newSocket(lock.toHost, lock.toPort, lock.toCgi);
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
		} catch(IOException e) {}
		sock = null;
		in = null;
		out = null;
		shared = false;
	}

	//	SSL

	public
	void enableSSL(SSLContext ctx) throws IOException {
		flushOutput();
		SSLSocket ssl = new SSLSocket(ctx, in, out);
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
		if(buf.size() > 0) {
			buf.writeTo(out);
			buf.reset();
		}
		out.flush();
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

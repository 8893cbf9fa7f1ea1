/*
 * Runs the driver's request/reply protocol over the base socket. Integers and byte arrays travel
 * as tagged values, strings pass through a settable character encoding, and replies are checked as
 * native server replies or HTTP status lines. A call is request(tag), then sendInt/sendArray
 * arguments, then verify(200), which flushes and reads the status, then readInt/readArray for the
 * body, all inside synchronized(lock). Child sockets that carry a session share the parent's lock,
 * so their calls serialize with the parent's. Server errors become chained SQLException or
 * SQLWarning objects.
 */
package ids.sql;

import ids.net.Socket;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Observer;

public
class IDSSocket extends ids.net.Socket {

	//	string encoding

	protected String encoder, decoder;
	protected int sid;
	protected short bom;
	protected IDSSocket lock;
	protected boolean open;

	//	information

	protected static final String
	version = "4.1.4", minimum = "4.0.1";

	//	jdk stuff

	protected static String def_enc;
	protected static int jdk;
	static {
		String v = System.getProperty("java.version");
		// 0 for 1.0.x, 1 for 1.1.x, 2 otherwise; at 0, encoding control is skipped.
		jdk = v.startsWith("1.0") ? 0 : v.startsWith("1.1") ? 1 : 2;

		if(jdk > 0) {  // use the platform encoding unless it is Latin-1 or ASCII
			v = (new OutputStreamWriter(System.out)).getEncoding();
			if(!(v.endsWith("8859_1") || v.equals("ASCII")))
				def_enc = v;
		}
	}
	//	data protocol

		public final static int OCTET_STRING = 0xa0;
		public final static int CLIENT_REQUEST = 0xa5;
		public final static int SERVER_REPLY = 0xa6;
		public final static int FLUSH_STREAM = 0xa7;
		public final static int NULL_OBJECT = 0xa8;
		public final static int EMPTY_OCTET_STR = 0xa9;

	//	for observer pattern
	public Observer watcher;

	private static String[] nsType = { "ARRAY", "REF" };

	protected static IOException
	NotIDSS = new IOException("Remote host is not an IDS Server"),
	BadData = new IOException("Bad data type (possible bad network link)");

	protected static byte[] empty = new byte[0];

	// protocol headers

	protected static final int
	GET = 0, POST = 128,
	INFO = 16, SQL = 32, EXEC = 48, FETCH = 64,
	META = 96, BLOB = 192, CLOB = 200;

	protected static final int
	CLOSE = 0, ERROR = 1, MORE = 2, DATA = 3, SID = 4;

	/**
	 * Subcommands are OR'd onto a group above to form a tag, e.g. FETCH|ROWS is 69 and INFO|COL is
	 * 18.
	 */
	protected static final int
	IN = 0,   OUT = 1,  COL = 2, CLRP = 3, MAX = 4,  ROWS = 5,
	ESC = 6,  QTO = 7,  CAT = 8, CANCL = 9, BATCH = 10;

	protected static final int POS = 1, ABS = 3, REL = 4, PUT = 6;
	protected static final int
	TRANS = 1, ROLBK = 2, COMMT = 3, WRITE = 4, TISOL = 5;
	protected static final int UPD = 6, DEL = 7, INS = 8;

	protected static final int QUERY = 0, PREP = 1, NAT = 2, CSR = 3;

	protected static final int XA = 9;

	protected
	IDSSocket(int size) {
		super(size);
		setCharacterEncoder(def_enc);
		// A top-level socket serializes on itself.
		lock = this;
	}

	protected
	IDSSocket(IDSSocket ss, int size, boolean blob) throws SQLException {
		super(size);
		try {
			// A negative bom passes null, so the encoding is rebuilt from bom.
			setCharacterEncoder((bom=ss.bom) < 0 ? null : ss.encoder);
			watcher = ss.watcher;
			sid = ss.sid;
			// A child with a session always shares the parent's lock.
			if(!blob) blob = sid != -1;
			lock = blob ? ss.lock : this;
			newSocket(ss.lock, blob);
		} catch(IOException e) {
			onException(e);
		}
	}

	//	character conversion control

	public
	void setCharacterEncoder(String enc) {
		if(jdk > 0) {
			// A new explicit encoding clears bom's top two bits; otherwise a nonzero bom sets them
			// and picks unmarked Unicode, little-endian when bom then equals -2.
			if(enc != null && !enc.equals(encoder))
				bom &= 0x3FFF;
			else if(bom != 0)
				enc = (bom |= 0xC000) == -2 ? "UnicodeLittleUnmarked" : "UnicodeBigUnmarked";

			decoder = encoder = enc;
			if(enc != null) {
				// Unmarked Unicode encoders decode under the marked name, e.g. UnicodeBigUnmarked
				// decodes as UnicodeBig.
				int x = enc.indexOf("Unmarked");
				if(x > 0 && enc.startsWith("Unicode"))
					decoder = enc.substring(0, x);
			}
		}
	}

	public
	String getCharacterEncoder() {
		return encoder;
	}

	//	write integer

	public
	void sendInt(int i) throws IOException {
		// Values from -64 to 127 go as one byte; others go through sendObj with header 0x80 for
		// positive or 0x90 for negated, matching readInt.
		if(-64 <= i && i <= 127) send(i);
		else if(i > 0) sendObj(0x80, i);
		else sendObj(0x90, -i);
	}

	public
	void sendArray(String s) throws IOException {
		int len;
		if(s == null) {
			send(NULL_OBJECT);
			return;
		}
		sendObj(OCTET_STRING, len = s.length());
		if(len > 0) send(s);
	}

	public
	void sendArray(byte[] b) throws IOException {
		int len;
		if(b == null) {
			send(NULL_OBJECT);
			return;
		}
		sendObj(OCTET_STRING, len = b.length);
		if(len > 0) send(b, 0, len);
	}

	public
	void sendArray(byte[] b, int x, int len) throws IOException {
		if(b == null) {
			send(NULL_OBJECT);
		} else {
			sendObj(OCTET_STRING, len);
			if(len != 0) send(b, x, len);
		}
	}

	//	read integer

	public
	int readInt() throws IOException {
		int i = read();
		if(i <= 0x7F) return i;
		// Bytes 0xC0 to 0xFF sign-extend to -64 to -1, e.g. 0xFE gives -2.
		if(i >= 0xC0) return i | 0xffffffc0;
		// Otherwise the header must be 0x80 or 0x90 with a byte count of at most 4 in the low
		// nibble; bit 0x10 negates, so 0x92 gives minus the following 2-byte value.
		if((i&0xE0) != 0x80 || (i&0xF) > 4) throw BadData;
		int n = read(i&0xF);
		return (i&0x10) == 0 ? n : -n;
	}

	//	read byte[]

	public
	byte[] readArray() throws IOException {
		int i = read();
		// Headers 0xA1 to 0xA4 carry, in their low bits, the byte width of the length that
		// follows.
		if(i > OCTET_STRING && i <= 0xA4)
			return readBytes(read(i&0x7));
		if(i == NULL_OBJECT) return null;
		// Returns one shared static array, so callers must not write into it.
		if(i == EMPTY_OCTET_STR) return empty;
		throw BadData;
	}

	//	write String;

	protected
	void sendString(String s) throws IOException {
		if(encoder == null || s == null) sendArray(s);
		else sendArray(s.getBytes(encoder));
	}

	//	get String from byte[]

	protected static
	String getString(byte[] b, String enc) throws IOException {
		String s;
		// Falls back to Socket.newString when there is no encoding, the array is empty, or
		// decoding yields "".
		if(enc != null && b.length > 0) {
			s = new String(b, enc);
			if(s.length() > 0) return s;
		}
		return Socket.newString(b);
	}

	//	read String

	protected
	String readString() throws IOException {
		byte[] b = readArray();
		return b == null ? null : getString(b, decoder);
	}

	protected
	String readBStr() throws IOException {
		byte[] b = readArray();
		return b == null ? null : Socket.newString(b);
	}

	protected
	void onException(Exception e) throws SQLException {
		if(watcher != null) watcher.update(null, e);
		// Always throws, after first reporting to watcher.
		if(e instanceof java.sql.SQLException)
			throw (java.sql.SQLException)e;
		throw new SQLException(e.toString());
	}

	protected static
	SQLException noSupport(int i) {
		return new SQLException(i == 0 ? "Unsupported feature" :
								"Unsupported data type: " + nsType[i-1]);
	}

	//	connection control

	protected
	void request(int tag) throws IOException {
		if(!open) throw new IOException("Socket closed");
		// Without a session, the tag rides in a 2-byte header 0xA500|tag; with one, header 0xA504
		// is followed by the session id and then the tag.
		if(sid == -1) { send(0xA500 | tag, 2); return; }
		send(0xA504, 2);
		sendInt(sid);
		send(tag);
	}

	protected
	boolean verify(int tag) throws IOException, SQLException {
		byte[] rmk;
		int i;
		flushOutput();
		// Reads status and remark: 200 succeeds, the expected tag returns false, and anything else
		// throws an error built from the remark.
		if(peek() == SERVER_REPLY) {
			read();
			i = readInt();
			rmk = readArray();
			if(i == 200) return true;
			if(i != tag) throw error(rmk, i);
			return false;
		} else {
			String r = readLn();
			// E.g. "HTTP/1.1 503 Busy" gives status 503 and message "Busy"; other codes skip
			// headers to the blank line and parse the body as the error.
			if(r.startsWith("HTTP/") || r.startsWith("Status:")) {
				r = r.substring(r.indexOf(' ') + 1);
				i = Integer.parseInt(r.substring(0, 3));
				if(i == 200) return true;
				if(tag == i) return false;
				if(i == 503 || i == 403) throw new SQLException(r.substring(4));
				while(readLn().length() != 0);
				throw error(readArray(), i);
			}
		}
		throw NotIDSS;
	}

	protected
	SQLException error(byte[] x, int id) throws IOException {
		SQLException e = null, f;
		// id 0 builds a SQLWarning chain, as getError expects.
		boolean w = id == 0;
		int k, i, j, l;
		String s, t;
		String m = new String(x, "UTF8");
		while((i = m.length()) > 0) {
			// Entries split at each newline followed by '[', and the rest keeps its '['.
			if((j = m.indexOf("\n[")) < 1) j = i;
			else i = j + 1;
			s = m.substring(0, j);
			m = m.substring(i);
			k = s.indexOf(']');
			// Without a leading "[state]", the SQLState is empty; the bracket prefix stays in the
			// reason.
			if(s.charAt(0) != '[' || k < 1) k = 1;
			t = s.substring(1, k);
			j = 0;
			k = s.length() - 1;
			l = s.lastIndexOf(" (");
			// A trailing " (n)" becomes the vendor code and is cut from the reason, e.g.
			// "[S1000]Bad (42)" gives state S1000, code 42, reason "[S1000]Bad"; a non-numeric n
			// leaves code 0.
			if(l > 0 && s.charAt(k) == ')') {
				try {
					j = Integer.parseInt(s.substring(l+2, k));
					s = s.substring(0, l);
				} catch(NumberFormatException ne) { j = 0; }
			}
			f = w ? new SQLWarning(s, t, j) : new SQLException(s, t, j);
			if(e == null) e = f;
			else e.setNextException(f);
		}
		// An empty message still yields an exception.
		if(e == null) e = w ? new SQLWarning() : new SQLException();
		return e;
	}

	protected
	SQLWarning getError() throws SQLException {
		try {
			synchronized(lock) {
				request(ERROR);
				verify(200);
				byte[] x = readArray();
				// The cast holds because id 0 makes every link a SQLWarning.
				if(x != null) return (SQLWarning)error(x, 0);
			}
		} catch(IOException e) {
			onException(e);
		}
		return null;
	}

	protected
	void close() throws SQLException {
		try {
			synchronized(lock) {
				// Acts only while this socket and its lock are both open; open is cleared before
				// verify, so a failed verify still leaves it closed.
				if(open && lock.open) {
					request(POST);
					open = false;
					verify(CLOSE);
					closeSocket();
				}
			}
		} catch(IOException e) {
			closeSocket();
			onException(e);
		}
	}

	protected
	void finalize() throws Throwable {
		// Closes a socket still open when collected.
		if(open) close();
	}

	protected static
	SQLClientInfoException clientInfoNoSupport() {
		return new SQLClientInfoException("Unsupported feature", null);
	}

	protected static
	SQLException wrapperNoSupport() {
		return new SQLException("Not a wrapper");
	}
}

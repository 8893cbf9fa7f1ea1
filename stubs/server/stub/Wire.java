// Stand-in for the middleware server's wire: the framing of the driver's protocol (ints, arrays,
// requests and replies), read and written over the streams of one client socket.
package stub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class Wire {
	InputStream in;
	OutputStream out;
	final ByteArrayOutputStream buf = new ByteArrayOutputStream();
	String charset = "UTF-8";

	void setStreams(InputStream is, OutputStream os) {
		in = new BufferedInputStream(is);
		out = os;
	}

	int read() throws IOException {
		int c = in.read();
		if (c < 0) throw new EOFException();
		return c;
	}

	int read(int n) throws IOException {
		int r = 0;
		while (--n >= 0) r = (r << 8) | read();
		return r;
	}

	byte[] readBytes(int n) throws IOException {
		byte[] b = new byte[n];
		for (int i = 0; i < n; ) {
			int k = in.read(b, i, n - i);
			if (k < 0) throw new EOFException();
			i += k;
		}
		return b;
	}

	String readLine() throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = read()) != '\n') if (c != '\r') sb.append((char) c);
		return sb.toString();
	}

	/** One byte for -64..127, else 0x80|w or 0x90|w and the magnitude in w bytes. */
	int readInt() throws IOException {
		int i = read();
		if (i <= 0x7F) return i;
		if (i >= 0xC0) return i | 0xffffffc0;
		int n = read(i & 0xF);
		return (i & 0x10) == 0 ? n : -n;
	}

	/** A1-A4 and a length, A8 null, A9 empty. */
	byte[] readArray() throws IOException {
		int i = read();
		if (i > 0xA0 && i <= 0xA4) return readBytes(read(i & 7));
		if (i == 0xA8) return null;
		if (i == 0xA9) return new byte[0];
		throw new IOException("Bad array tag " + i);
	}

	String readString() throws IOException {
		byte[] b = readArray();
		return b == null ? null : new String(b, charset);
	}

	void send(int b) {
		buf.write(b);
	}

	void send(byte[] b) {
		buf.write(b, 0, b.length);
	}

	void sendObj(int tag, int n) {
		int w = 1;
		while (w < 4 && (n >>> (w << 3)) != 0) w++;
		send(tag | w);
		while (--w >= 0) send(n >> (w << 3));
	}

	void sendInt(int i) {
		if (-64 <= i && i <= 127) send(i & 0xFF);
		else if (i > 0) sendObj(0x80, i);
		else sendObj(0x90, -i);
	}

	void sendArray(byte[] b) {
		if (b == null) send(0xA8);
		else {
			sendObj(0xA0, b.length);
			send(b);
		}
	}

	void sendString(String s) throws IOException {
		sendArray(s == null ? null : s.getBytes(charset));
	}

	/** A6, the code and the remark; the payload follows. */
	void reply(int code, String remark) {
		send(0xA6);
		sendInt(code);
		sendArray(remark == null ? null : remark.getBytes(StandardCharsets.UTF_8));
	}

	void sendText(String s) throws IOException {
		send(s.getBytes(StandardCharsets.ISO_8859_1));
	}

	void flush() throws IOException {
		buf.writeTo(out);
		buf.reset();
		out.flush();
	}
}

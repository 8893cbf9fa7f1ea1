package ids.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * Reads chars from a Reader and holds them encoded in a charset (the platform's when null).
 */
public
class StreamBuf {

	private Reader reader;
	private ByteArrayOutputStream bytes;
	private Writer writer;
	private char[] chars = new char[4096];

	public
	StreamBuf(Reader reader, String charset) throws IOException {
		this.reader = reader;
		bytes = new ByteArrayOutputStream();
		writer = charset == null ? new OutputStreamWriter(bytes) : new OutputStreamWriter(bytes, charset);
	}

	/**
	 * Replaces the data with up to maxChars chars read; returns how many were read.
	 */
	public
	int read(int maxChars) throws IOException {
		int n, total = 0;
		bytes.reset();
		while(total < maxChars && (n = reader.read(chars, 0, Math.min(chars.length, maxChars - total))) > 0) {
			writer.write(chars, 0, n);
			total += n;
		}
		writer.flush();
		return total;
	}

	public
	int size() {
		return bytes.size();
	}

	public
	byte[] data() {
		return bytes.toByteArray();
	}
}

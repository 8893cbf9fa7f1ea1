package ids.ssl;

import static org.junit.jupiter.api.Assertions.*;

import ids.Db;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HexFormat;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class SSLTest {
	/** A key class holding a public key that is not the server's, 2^1016 + 1: nearly all its RSA blocks start with 0. */
	public static class OtherKey extends ByteArrayInputStream {
		public OtherKey() throws IOException {
			super(stub.SslServer.publicKey(BigInteger.ONE.shiftLeft(1016).add(BigInteger.ONE)));
		}
	}

	static int query(String query, String key, String value) throws SQLException {
		Properties p = new Properties();
		if (key != null) p.put(key, value);
		try (Connection c = DriverManager.getConnection(Db.url("dsn=ssl&" + query), p)) {
			ResultSet rs = c.createStatement().executeQuery("VALUES 6 * 7");
			assertTrue(rs.next());
			return rs.getInt(1);
		}
	}

	/** ssl=1 with the server's key from the IDSServerPublicKey class, each bulk cipher and a DH suite. */
	@ParameterizedTest
	@ValueSource(strings = {"RSA_WITH_DES40_CBC_SHA", "RSA_WITH_DES_CBC_SHA", "RSA_WITH_3DES_EDE_CBC_SHA",
			"RSA_WITH_BLOWFISH_CBC_SHA", "RSA_WITH_NULL_SHA", "DH_RSA_WITH_DES_CBC_SHA"})
	void suites(String suite) throws Exception {
		assertEquals(42, query("ssl=1", "CipherSuite_1", suite));
	}

	/** ssl=j takes the key from the handshake, also on a statement's own socket, as does ssl=1 as a property; ssl=k the static context. */
	@Test
	void modes() throws Exception {
		assertEquals(42, query("ssl=j&mts=1", null, null));
		assertEquals(42, query("mts=1", "ssl", "1"));
		SSLContext.getStaticContext().addCipherSuite("DH_anon_WITH_BLOWFISH_CBC_SHA");
		assertEquals(42, query("ssl=k", null, null));
	}

	/** A handshake message whose header ends in the next record is hashed as it came; a record header read in parts. */
	@Test
	void splitHeader() throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		SSLInputStream in = new SSLInputStream(new ByteArrayInputStream(
				new byte[] {22, 3, 0, 0, 2, 1, 0, 22, 3, 0, 0, 4, 0, 2, 7, 9}), md5, MessageDigest.getInstance("SHA"));
		in.read(1);
		in.read(3);
		assertArrayEquals(MessageDigest.getInstance("MD5").digest(new byte[] {1, 0, 0, 2, 7, 9}), md5.digest());
		in = new SSLInputStream(new ByteArrayInputStream(new byte[] {22, 3, 0, 0, 1, 5}) {
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, 1); // a socket handing over a byte at a time
			}
		}, md5, MessageDigest.getInstance("SHA"));
		assertEquals(5, in.read(1));
	}

	/** The RSA pre-master secret goes as long as the modulus, though OtherKey's starts it with 0. */
	@Test
	void fullSecret() throws Exception {
		SSLContext c = SSLContext.getDefaultContext();
		c.setKeyClass(OtherKey.class.getName());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// ServerHello (zero random, no session id, RSA_WITH_3DES_EDE_CBC_SHA) and ServerHelloDone, then the end
		byte[] hello = HexFormat.of().parseHex("160300002e020000260300" + "00".repeat(33) + "000a000e000000");
		assertThrows(IOException.class, () -> new SSLSocket(c, new ByteArrayInputStream(hello), out));
		ByteBuffer b = ByteBuffer.wrap(out.toByteArray());
		// the record after ClientHello holds ClientKeyExchange: its header and the 128-byte block
		assertEquals(4 + 128, b.getShort(b.getShort(3) + 8));
	}

	@Test
	void errors() {
		SQLException e = assertThrows(SQLException.class, () -> query("ssl=1", "keyClass", OtherKey.class.getName()));
		assertTrue(e.getMessage().contains("handshake failure"), e.getMessage());
		e = assertThrows(SQLException.class, () -> query("ssl=1", "CipherSuite_1", "RSA_WITH_RC4"));
		assertTrue(e.getMessage().contains("Unknown cipher suite: RSA_WITH_RC4"), e.getMessage());
		e = assertThrows(SQLException.class, () -> query("ssl=x", null, null));
		assertTrue(e.getMessage().contains("Unknown switch ssl=x"), e.getMessage());
	}
}

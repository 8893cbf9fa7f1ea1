package ids.ssl;

import static org.junit.jupiter.api.Assertions.*;

import ids.Db;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class SSLTest {
	/** A key class holding a public key that is not the server's. */
	public static class OtherKey extends ByteArrayInputStream {
		public OtherKey() throws IOException {
			super(stub.SslServer.publicKey(BigInteger.probablePrime(512, new SecureRandom())
					.multiply(BigInteger.probablePrime(512, new SecureRandom()))));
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

	/** ssl=j takes the key from the handshake, also on a statement's own socket; ssl=k the static context. */
	@Test
	void modes() throws Exception {
		assertEquals(42, query("ssl=j&mts=1", null, null));
		SSLContext.getStaticContext().addCipherSuite("DH_anon_WITH_BLOWFISH_CBC_SHA");
		assertEquals(42, query("ssl=k", null, null));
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

package ids.net;

import static org.junit.jupiter.api.Assertions.*;

import ids.Db;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Transports, through Debian's microsocks, dante-server and tinyproxy (.ci/run installs them). */
class TransportTest {
	/** A query through url: on a statement socket of its own with mts=1. */
	static void query(String url, Properties p) throws SQLException {
		try (Connection c = DriverManager.getConnection(url, p)) {
			ResultSet rs = c.createStatement().executeQuery("VALUES USER()");
			assertTrue(rs.next());
			assertEquals("SA", rs.getString(1));
		}
	}

	/** Props for a proxy on port: uid u and password p, rto so a break fails, not hangs; then key, value pairs. */
	static Properties props(int port, String... kv) {
		Properties p = new Properties();
		p.setProperty("proxy_host", "127.0.0.1");
		p.setProperty("proxy_port", "" + port);
		p.setProperty("proxy_uid", "u");
		p.setProperty("proxy_pwd", "p");
		p.setProperty("rto", "10");
		for (int i = 0; i < kv.length; i += 2) p.setProperty(kv[i], kv[i + 1]);
		return p;
	}

	interface Check {
		void run(int port) throws Exception;
	}

	/** Runs cmd (PORT its port, CONF a file of conf) on a free loopback port for the check. */
	static void proxy(String conf, Check check, String... cmd) throws Exception {
		int port;
		try (ServerSocket ss = new ServerSocket(0)) {
			port = ss.getLocalPort();
		}
		File f = File.createTempFile("proxy", ".conf");
		Files.writeString(f.toPath(), conf.replace("PORT", "" + port));
		for (int i = 0; i < cmd.length; i++) cmd[i] = cmd[i].replace("PORT", "" + port).replace("CONF", f.getPath());
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		try {
			for (int i = 0;; i++) try (java.net.Socket s = new java.net.Socket("127.0.0.1", port)) {
				break;
			} catch (java.io.IOException e) {
				if (i == 100 || !p.isAlive()) throw e;
				Thread.sleep(100);
			}
			check.run(port);
		} finally {
			p.descendants().forEach(ProcessHandle::destroy);
			p.destroy();
			p.waitFor();
			f.delete();
		}
	}

	/** proxy_type 7 by default: the HTTP try fails, SOCKS5 logs in, again for the statement's socket. */
	@Test
	void socks5() throws Exception {
		proxy("", port -> query(Db.url("dsn=tsocks5&mts=1"), props(port)),
				"microsocks", "-i", "127.0.0.1", "-p", "PORT", "-u", "u", "-P", "p");
	}

	@Test
	void socks4() throws Exception {
		proxy("logoutput: stderr\ninternal: 127.0.0.1 port = PORT\nexternal: 127.0.0.1\nsocksmethod: none\n"
				+ "clientmethod: none\nuser.privileged: root\nuser.unprivileged: nobody\n"
				+ "client pass { from: 127.0.0.0/8 to: 0.0.0.0/0 }\nsocks pass { from: 127.0.0.0/8 to: 0.0.0.0/0 }\n",
				port -> query(Db.url("dsn=tsocks4"), props(0, "proxy_host", "127.0.0.1:" + port, "proxy_type", "1")),
				"danted", "-f", "CONF");
	}

	/** A CONNECT tunnel; where the proxy refuses one, the forwarded GET's Via header turns to HTTP mode. */
	@ParameterizedTest
	@ValueSource(strings = {"", "ConnectPort 443\n"})
	void httpProxy(String connect) throws Exception {
		proxy("Port PORT\nListen 127.0.0.1\nBasicAuth u p\n" + connect,
				port -> query(Db.url("dsn=thttp&mts=1"), props(port, "proxy_type", "4")),
				"tinyproxy", "-d", "-c", "CONF");
	}

	/** http=1: a POST an exchange; the statement shares the connection's session; with ssl=1 the records go in them. */
	@ParameterizedTest
	@ValueSource(strings = {"", "&ssl=1"})
	void httpMode(String ssl) throws Exception {
		query(Db.url("dsn=thttpmode&http=1" + ssl), new Properties());
	}

	/** The gateway's idss-server header names the server to connect to. */
	@Test
	void gateway() throws Exception {
		query(Db.url("dsn=tgateway").replace("/conn?", "/x/idsc/conn?"), new Properties());
	}

	/** rto=1 ends the wait for a server that accepts and stays silent. */
	@Test
	void readTimeout() throws Exception {
		try (ServerSocket ss = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			String url = "jdbc:ids://127.0.0.1:" + ss.getLocalPort() + "/conn?dsn=x&rto=1";
			SQLException e = assertTimeoutPreemptively(Duration.ofSeconds(10),
					() -> assertThrows(SQLException.class, () -> DriverManager.getConnection(url, new Properties())));
			assertTrue(e.getMessage().contains("timed out"), e.getMessage());
		}
	}
}

package ids;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/** Connections to the stand-in server, started once on a free loopback port. */
public class Db {
	public static final int PORT;
	static {
		try {
			PORT = stub.Server.start();
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static String url(String query) {
		return "jdbc:ids://127.0.0.1:" + PORT + "/conn?" + query;
	}

	public static Connection connect(String query) throws SQLException {
		return DriverManager.getConnection(url(query), new Properties());
	}
}

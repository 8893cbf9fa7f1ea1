/*
 * Opens a connection through DriverManager to a jdbc:ids URL on the local host, taking the port
 * from the first argument and passing a dsn property. It then rebuilds a small table's contents
 * and prints each row as its id and name.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

/** Connects to a server on this machine, fills a table and prints its rows. */
public class Example {
	public static void main(String[] args) throws Exception {
		Properties props = new Properties();
		props.put("dsn", "example");
		try (Connection c = DriverManager.getConnection("jdbc:ids://127.0.0.1:" + args[0] + "/conn?", props)) {
			Statement s = c.createStatement();
			s.executeUpdate("CREATE TABLE IF NOT EXISTS fruit (id INT, name VARCHAR(20))");
			// CREATE TABLE IF NOT EXISTS keeps an existing table's rows, so they are cleared first
			// to keep repeated runs from printing duplicates.
			s.executeUpdate("DELETE FROM fruit");
			s.executeUpdate("INSERT INTO fruit VALUES (1, 'apple'), (2, 'pear')");
			ResultSet rs = s.executeQuery("SELECT id, name FROM fruit ORDER BY id");
			while (rs.next())
				System.out.println(rs.getInt(1) + " " + rs.getString(2));
		}
	}
}

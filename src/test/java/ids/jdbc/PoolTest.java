/*
 * Tests the pooled-connection data source against the server from Db. open builds a
 * PooledConnection with a statement-cache size and registers a listener that appends "closed" or
 * "error" to events. handles checks that a new handle closes the previous one, that closed
 * statements are kept for reuse while the cache has room, and that the physical link outlives
 * handle closes. error relays the link through a local socket and cuts both sides, so the next
 * call fails and an error event is heard.
 */
package ids.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import ids.Db;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import org.junit.jupiter.api.Test;

class PoolTest {
	/**
	 * JUnit makes a new instance for each test method by default, so each test starts with an
	 * empty list.
	 */
	final List<String> events = new ArrayList<>();

	/**
	 * maxStatements is how many closed statements the pool keeps: handles passes 1 and error
	 * passes 0.
	 */
	PooledConnection open(String url, int maxStatements) throws SQLException {
		IDSCPDataSource ds = new IDSCPDataSource();
		ds.setURL(url);
		ds.setMaxStatements(maxStatements);
		PooledConnection pc = ds.getPooledConnection();
		pc.addConnectionEventListener(new ConnectionEventListener() {
			public void connectionClosed(ConnectionEvent e) {
				events.add("closed");
			}

			public void connectionErrorOccurred(ConnectionEvent e) {
				events.add("error");
			}
		});
		return pc;
	}

	/** A new handle closes the last; closed statements are pooled while there is room; the link stays. */
	@Test
	void handles() throws Exception {
		PooledConnection pc = open(Db.url("dsn=pool"), 1);
		// Taking h2 closes h, which fires the first closed event.
		Connection h = pc.getConnection(), h2 = pc.getConnection();
		assertTrue(h.isClosed());
		assertEquals(List.of("closed"), events);
		PreparedStatement p = h2.prepareStatement("VALUES 1"), q = h2.prepareStatement("VALUES 2");
		p.close();
		// p fills the single cache slot, so q is really closed while p stays open.
		q.close();
		assertTrue(q.isClosed());
		assertFalse(p.isClosed());
		// The cached p is not handed out for prepareCall, even with the same SQL.
		assertNotSame(p, h2.prepareCall("VALUES 1"));
		h2.close();
		assertEquals(List.of("closed", "closed"), events);
		// A new handle from the same pooled connection gets p back for the same SQL, and p still
		// runs, so both the cache and the link survive h2.close().
		assertSame(p, pc.getConnection().prepareStatement("VALUES 1"));
		ResultSet rs = p.executeQuery();
		assertTrue(rs.next());
		assertEquals(1, rs.getInt(1));
		pc.close();
	}

	/** The server's side of the link goes away: the next call fails and listeners hear of it. */
	@Test
	void error() throws Exception {
		// The thread accepts the driver's one connection, dials the server from Db, and starts one
		// pipe in each direction.
		ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Socket[] s = new Socket[2];
		Thread t = new Thread(() -> {
			try {
				s[0] = ss.accept();
				s[1] = new Socket(ss.getInetAddress(), Db.PORT);
				pipe(s[0], s[1]);
				pipe(s[1], s[0]);
			} catch (IOException e) {
			}
		});
		t.start();
		PooledConnection pc = open("jdbc:ids://127.0.0.1:" + ss.getLocalPort() + "/conn?dsn=pool2", 0);
		Connection h = pc.getConnection();
		// join returns once the relay is set up, because the copying runs on the pipe threads;
		// closing both sockets then cuts the link under h.
		t.join();
		s[0].close();
		s[1].close();
		ss.close();
		assertThrows(SQLException.class, () -> h.createStatement().executeQuery("VALUES 1"));
		assertEquals(List.of("error"), events);
	}

	/**
	 * Copies on its own thread until end of stream; the IOException raised when a socket is closed
	 * is ignored.
	 */
	static void pipe(Socket from, Socket to) {
		new Thread(() -> {
			try {
				from.getInputStream().transferTo(to.getOutputStream());
			} catch (IOException e) {
			}
		}).start();
	}
}

// Stand-in for the middleware server's side of one driver connection: the database connection
// (an in-memory HSQLDB database per dsn) and the statements opened on it.
package stub;

import java.sql.Connection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import javax.sql.XAConnection;
import org.hsqldb.jdbc.pool.JDBCXADataSource;

public class Session {
	static final Map<Integer, Session> all = new ConcurrentHashMap<>();
	static final AtomicInteger ids = new AtomicInteger();

	final int tid = ids.incrementAndGet();
	final Map<Integer, Stmt> stmts = new ConcurrentHashMap<>();
	final AtomicInteger sids = new AtomicInteger();
	final XAConnection xa;
	final Connection db;
	boolean ssl;
	String charset = "UTF-8";

	Session(String dsn) throws Exception {
		JDBCXADataSource ds = new JDBCXADataSource();
		ds.setUrl("jdbc:hsqldb:mem:" + dsn);
		ds.setUser("SA");
		ds.setPassword("");
		xa = ds.getXAConnection();
		db = xa.getConnection();
		all.put(tid, this);
	}

	Stmt open(String query) throws Exception {
		Stmt st = new Stmt(this, sids.incrementAndGet(), query);
		stmts.put(st.sid, st);
		return st;
	}

	void close() throws Exception {
		all.remove(tid);
		xa.close();
	}
}

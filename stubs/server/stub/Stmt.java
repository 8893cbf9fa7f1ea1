// Stand-in for the middleware server's side of one driver statement: the database statement of
// the type and concurrency the open request named, and its current result.
package stub;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Stmt {
	final Session session;
	/** hint: the open request's st, 1 for a prepared and 3 for a callable statement */
	final int sid, type, conc, hint;
	Statement st;
	ResultSet rs;
	/** the SQL of a statement batch; not null from 0x9A to the 26 that ends the frame */
	List<String> batch;
	/** parameter values (144), kept until 147; a row's changes (146), kept for one update */
	final Map<Integer, Statements.Value> params = new TreeMap<>(), updates = new TreeMap<>();
	/** OUT parameters (145): the type and scale registered */
	final Map<Integer, int[]> outs = new HashMap<>();
	/** an execute (its 0x30 code's low bits) that waits for the frame's 26, else -1 */
	int pending = -1;

	/** cur and con carry the JDBC codes less 1002 and 1006. */
	Stmt(Session session, int sid, String query) throws Exception {
		this.session = session;
		this.sid = sid;
		Map<String, String> q = Server.query(query);
		type = q.containsKey("cur") ? Integer.parseInt(q.get("cur")) + 1002 : ResultSet.TYPE_FORWARD_ONLY;
		conc = q.containsKey("con") ? Integer.parseInt(q.get("con")) + 1006 : ResultSet.CONCUR_READ_ONLY;
		hint = Integer.parseInt(q.getOrDefault("st", "0"));
		st = session.db.createStatement(type, conc);
	}

	/** The current result; an error when there is none. */
	ResultSet rs() throws SQLException {
		if (rs == null) throw new SQLException("No open result", "24000");
		return rs;
	}

	void close() throws Exception {
		session.stmts.remove(sid);
		st.close();
	}
}

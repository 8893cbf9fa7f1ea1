// Stand-in for the middleware server's side of one driver statement: the database statement of
// the type and concurrency the open request named, and its current result.
package stub;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

public class Stmt {
	final Session session;
	final int sid, type, conc;
	Statement st;
	ResultSet rs;
	List<String> batch;

	/** cur and con carry the JDBC codes less 1002 and 1006. */
	Stmt(Session session, int sid, String query) throws Exception {
		this.session = session;
		this.sid = sid;
		Map<String, String> q = Server.query(query);
		type = q.containsKey("cur") ? Integer.parseInt(q.get("cur")) + 1002 : ResultSet.TYPE_FORWARD_ONLY;
		conc = q.containsKey("con") ? Integer.parseInt(q.get("con")) + 1006 : ResultSet.CONCUR_READ_ONLY;
		st = session.db.createStatement(type, conc);
	}

	void close() throws Exception {
		session.stmts.remove(sid);
		st.close();
	}
}

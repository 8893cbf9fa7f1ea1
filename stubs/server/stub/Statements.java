// Stand-in server: statements, prepared and callable statements, batches, streams and result-set updates.
package stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class Statements {
	/** A parameter or column value as an entry (144, 146) carries it; a stream's data comes when asked. */
	static class Value {
		int type, extra;
		boolean stream;
		byte[] data;
	}

	/** Answers code for st (null: the connection); false when the code is not this part's. */
	static boolean handle(Server srv, Stmt st, int code) throws Exception {
		switch (code) {
		case 0xA1:
			prepare(srv, st, srv.readString());
			return true;
		case 0xA3:
			st.st.setCursorName(srv.readString());
			break;
		case 0x94:
			st.st.setMaxFieldSize(srv.readInt());
			break;
		case 0x95:
			st.st.setMaxRows(srv.readInt());
			break;
		case 0x96:
			st.st.setEscapeProcessing(srv.readInt() != 0);
			break;
		case 0x97:
			st.st.setQueryTimeout(srv.readInt());
			break;
		case 0x99:
			st.st.cancel();
			break;
		case 2:
			boolean q = st.st.getMoreResults();
			if (!q && st.st.getUpdateCount() == -1) {
				st.rs = null;
				srv.reply(404, null);
			} else {
				srv.reply(200, null);
				srv.result(st, q ? st.st.getResultSet() : null, -1);
			}
			return true;
		case 0x9A:
			st.batch = new ArrayList<>();
			return true;
		case 26:
			end(srv, st);
			return true;
		case 144:
		case 146:
			entry(srv, code == 144 ? st.params : st.updates);
			return true;
		case 145:
			// registered on the database statement when it runs, so that an error answers the execute
			st.outs.put(srv.readInt(), new int[] {srv.readInt(), srv.readInt()});
			return true;
		case 147:
			st.params.clear();
			((PreparedStatement) st.st).clearParameters();
			break;
		case 58:
			try {
				int n = bind(srv, st).executeUpdate();
				srv.reply(200, null);
				srv.sendInt(n);
			} catch (SQLException e) {
				srv.reply(600, Server.remark(e));
			}
			return true;
		case 0x30:
		case 0x36:
		case 0x37:
		case 0x38:
			if (st.batch != null) st.pending = code & 15;
			else run(srv, st, code & 15);
			return true;
		case 17:
			int i = srv.readInt();
			byte[] b = out(srv, (CallableStatement) st.st, i, st.outs.getOrDefault(i, new int[] {Types.OTHER})[0]);
			srv.reply(200, null);
			srv.sendInt(0);
			srv.sendArray(b);
			return true;
		default:
			return false;
		}
		srv.reply(200, null);
		return true;
	}

	/** A prepared or (st 3) callable statement in place of the plain one; its parameters described. */
	static void prepare(Server srv, Stmt st, String sql) throws Exception {
		Connection db = st.session.db;
		PreparedStatement ps = st.hint == 3 ? db.prepareCall(sql, st.type, st.conc) : db.prepareStatement(sql, st.type, st.conc);
		st.st.close();
		st.st = ps;
		ParameterMetaData md = ps.getParameterMetaData();
		srv.reply(200, null);
		srv.sendInt(md.getParameterCount());
		srv.sendInt(ps.getMaxFieldSize());
		for (int i = 1; i <= md.getParameterCount(); i++) {
			srv.sendInt(Server.type(md.getParameterType(i)));
			srv.sendInt(md.getScale(i));
			srv.sendInt(md.getPrecision(i));
			srv.sendInt(md.isNullable(i) & 3);
			srv.sendString(null);
			srv.sendString(md.getParameterTypeName(i));
		}
	}

	/** column (negated: an int follows, a stream's length or a decimal's scale), type, value (none for a stream) */
	static void entry(Server srv, Map<Integer, Value> to) throws IOException {
		Value v = new Value();
		int col = srv.readInt();
		v.type = srv.readInt();
		int t = type(v.type);
		v.extra = col < 0 ? srv.readInt() : -1;
		v.stream = col < 0 && t != Types.DECIMAL && t != Types.NUMERIC;
		if (!v.stream) v.data = srv.readArray();
		to.put(Math.abs(col), v);
	}

	/** The type without the 0x4000 bit that marks a binary number. */
	static int type(int t) {
		return ((t & 0x4000) != 0) != (t < 0) ? t ^ 0x4000 : t;
	}

	/** The value to bind: numbers from their bytes, binary as it is, a LOB from its descriptor, else text. */
	static Object decode(Server srv, Value v) throws SQLException, IOException {
		int t = type(v.type);
		if (v.data == null) return null;
		if (t != v.type) {
			long n = new BigInteger(v.data).longValue();
			return t == Types.BIT ? (Object) (n != 0) : t == Types.REAL ? (Object) Float.intBitsToFloat((int) n)
					: t == Types.FLOAT || t == Types.DOUBLE ? (Object) Double.longBitsToDouble(n) : (Object) n;
		}
		switch (t) {
		case Types.BLOB:
		case Types.CLOB:
			// setBlob and setClob send a descriptor; setObject with the type sends the content
			try {
				return Lobs.value(srv.session, v.data);
			} catch (SQLException e) {
				if (t == Types.CLOB) break;
			}
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			return v.data;
		case Types.DECIMAL:
		case Types.NUMERIC:
			BigDecimal d = new BigDecimal(new String(v.data, srv.charset).trim());
			return v.extra < 0 ? d : d.setScale(v.extra, RoundingMode.HALF_UP);
		}
		return new String(v.data, srv.charset);
	}

	/** The value of column col, a stream first asked for. */
	static Object value(Server srv, Stmt st, int col, Value v) throws SQLException, IOException {
		if (v.stream) {
			v.data = stream(srv, st, col);
			v.stream = false;
		}
		return decode(srv, v);
	}

	/** Asks for stream n (204 n) and reads its chunks (0x83: int more, array), each but the last acknowledged. */
	static byte[] stream(Server srv, Stmt st, int n) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		srv.reply(204, null);
		srv.sendInt(n);
		srv.flush();
		while (true) {
			if (srv.read() != 0xA5) throw new IOException("Bad request");
			int t = srv.read();
			if (t == 4) {
				srv.readInt();
				t = srv.read();
			}
			// a batch's last chunk is closed before its stream goes
			if (t == 26) {
				st.batch = null;
				continue;
			}
			if (t != 0x83) throw new IOException("Stream chunk expected: " + t);
			int more = srv.readInt();
			b.writeBytes(srv.readArray());
			if (more == 0) return b.toByteArray();
			srv.reply(200, null);
			srv.flush();
		}
	}

	/** The prepared statement with its OUT parameters registered and its values bound. */
	static PreparedStatement bind(Server srv, Stmt st) throws SQLException, IOException {
		PreparedStatement ps = (PreparedStatement) st.st;
		for (Map.Entry<Integer, int[]> e : st.outs.entrySet()) {
			int[] o = e.getValue();
			if (o[1] < 0) ((CallableStatement) ps).registerOutParameter(e.getKey(), o[0]);
			else ((CallableStatement) ps).registerOutParameter(e.getKey(), o[0], o[1]);
		}
		for (Map.Entry<Integer, Value> e : st.params.entrySet()) {
			Object o = value(srv, st, e.getKey(), e.getValue());
			if (o == null) ps.setNull(e.getKey(), type(e.getValue().type));
			else ps.setObject(e.getKey(), o);
		}
		return ps;
	}

	/** Executes the prepared statement (sc 0), or updates (6), deletes (7) or inserts (8) a row of its result. */
	static void run(Server srv, Stmt st, int sc) throws Exception {
		if (sc == 0) {
			// a procedure's dynamic result comes with execute() false
			bind(srv, st).execute();
			srv.reply(200, null);
			srv.result(st, st.st.getResultSet(), -1);
			return;
		}
		ResultSet rs = st.rs;
		try {
			if (sc == 8) rs.moveToInsertRow();
			for (Map.Entry<Integer, Value> e : st.updates.entrySet()) {
				Object o = value(srv, st, e.getKey(), e.getValue());
				if (o == null) rs.updateNull(e.getKey());
				else rs.updateObject(e.getKey(), o);
			}
			if (sc == 6) rs.updateRow();
			else if (sc == 7) rs.deleteRow();
			else rs.insertRow();
		} finally {
			st.updates.clear();
			if (sc == 8) rs.moveToCurrentRow();
		}
		srv.reply(200, null);
		srv.sendInt(1);
	}

	/** The end of a frame: the execute it held, or the statement batch with one reply a statement. */
	static void end(Server srv, Stmt st) throws Exception {
		List<String> b = st.batch;
		int sc = st.pending;
		st.batch = null;
		st.pending = -1;
		if (sc >= 0) run(srv, st, sc);
		else if (b != null) for (String sql : b) {
			try {
				int n = st.st.executeUpdate(sql);
				srv.reply(200, null);
				srv.sendInt(n);
			} catch (SQLException e) {
				srv.reply(600, Server.remark(e));
			}
		}
	}

	/** An OUT value encoded as rows carry it, for its registered type. */
	static byte[] out(Server srv, CallableStatement cs, int i, int type) throws Exception {
		Object o = cs.getObject(i);
		if (o == null) return null;
		// a BOOLEAN goes as the number a BIT column carries
		if (o instanceof Boolean) o = (Boolean) o ? 1 : 0;
		if (type == Types.BLOB) return Lobs.describe(srv.session, cs.getBlob(i));
		if (type == Types.CLOB) return Lobs.describe(srv.session, cs.getClob(i));
		return srv.encode(o, type);
	}
}

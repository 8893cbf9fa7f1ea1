// Stand-in server: scrolling, column information and long columns of results.
package stub;

import java.io.ByteArrayInputStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class Results {
	/** Text or binary columns declared longer than 1 MB (LONGVARCHAR is 16 MB) go out as long columns. */
	static final int LONG = 1 << 20, CHUNK = 4096;
	/** The long value a statement's client is reading as a stream (66 with a negative column). */
	static final Map<Stmt, ByteArrayInputStream> streams = new ConcurrentHashMap<>();

	/** Answers code for st (null: the connection); false when the code is not this part's. */
	static boolean handle(Server srv, Stmt st, int code) throws Exception {
		switch (code) {
		case 18:
			srv.readInt();
			columns(srv, st.rs().getMetaData());
			return true;
		case 65:
			st.rs.relative(srv.readInt());
			return true;
		case 66:
			value(srv, st, srv.readInt());
			return true;
		case 67: {
			int row = srv.readInt();
			if (row == 0) st.rs.beforeFirst();
			else if (row == Integer.MIN_VALUE) st.rs.afterLast();
			else st.rs.absolute(row);
			at(srv, st.rs, row > 0 || row == Integer.MIN_VALUE);
			return true;
		}
		case 68: {
			int d = srv.readInt();
			st.rs.relative(d);
			at(srv, st.rs, d > 0);
			return true;
		}
		case 3: {
			ByteArrayInputStream in = streams.get(st);
			if (in == null) throw new SQLException("No stream", "S1000");
			byte[] b = in.readNBytes(CHUNK);
			boolean more = in.available() > 0;
			if (!more) streams.remove(st);
			srv.reply(more ? 200 : 204, null);
			srv.sendInt(b.length);
			srv.send(b);
			return true;
		}
		case 0:
			streams.remove(st);
			return true;
		}
		return false;
	}

	/** Flags, display size, label, table, schema, catalog and type name of each column. */
	static void columns(Server srv, ResultSetMetaData md) throws Exception {
		srv.reply(200, null);
		int n = md.getColumnCount();
		srv.sendInt(-n);
		for (int i = 1; i <= n; i++) {
			int f = (md.isAutoIncrement(i) ? 1 : 0) | (md.isCaseSensitive(i) ? 2 : 0) | (md.isCurrency(i) ? 4 : 0)
					| (md.isSigned(i) ? 8 : 0) | (md.isDefinitelyWritable(i) ? 1 : md.isWritable(i) ? 2 : 0) << 4
					| (md.isSearchable(i) ? 3 : 0) << 6;
			srv.send(Server.bytes(f, 4));
			srv.send(Server.bytes(md.getColumnDisplaySize(i), 4));
			srv.sendString(md.getColumnLabel(i));
			srv.sendString(md.getTableName(i));
			srv.sendString(md.getSchemaName(i));
			srv.sendString(md.getCatalogName(i));
			srv.sendString(md.getColumnTypeName(i));
		}
	}

	/** The row reached (and the row), 0 before the first row or -1 after the last. */
	static void at(Server srv, ResultSet rs, boolean forward) throws Exception {
		srv.reply(200, null);
		int row = rs.getRow();
		if (row > 0) {
			srv.sendInt(row);
			srv.row(rs);
		} else srv.sendInt(rs.isAfterLast() || !rs.isBeforeFirst() && forward ? -1 : 0);
	}

	/** LONGVARCHAR or LONGVARBINARY for a long column, else 0. */
	static int longType(ResultSetMetaData md, int i) throws SQLException {
		if (md.getPrecision(i) <= LONG) return 0;
		switch (md.getColumnType(i)) {
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
			return Types.LONGVARCHAR;
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			return Types.LONGVARBINARY;
		}
		return 0;
	}

	/** Column col of the current row whole (col > 0), or its length and then its chunks with 3. */
	static void value(Server srv, Stmt st, int col) throws Exception {
		int i = Math.abs(col);
		byte[] v = st.rs.getObject(i) == null ? null
				: longType(st.rs.getMetaData(), i) == Types.LONGVARBINARY ? st.rs.getBytes(i)
				: st.rs.getString(i).getBytes(srv.charset);
		srv.reply(200, null);
		if (col > 0) {
			srv.sendInt(-1);
			srv.sendArray(v);
		} else {
			srv.sendInt(v == null ? -1 : v.length);
			if (v != null) streams.put(st, new ByteArrayInputStream(v));
		}
	}
}

/*
 * Holds one result's column descriptors, read from the statement's reply when the result is made,
 * and a current row whose values stay as byte arrays until a getter decodes them. Every movement
 * goes through move: with an IDSRSCache thread, rows come from its read-ahead; otherwise each step
 * is a request to the server under stmt.lock, and position places a scrollable server cursor
 * absolutely or relatively. The field edge records before-first, on-row or after-last, and column
 * refuses value reads off a row. Updates and inserts register values in one lazily made
 * IDSPrepared over the same columns, and apply runs them.
 */
package ids.sql;

import ids.net.Socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

/**
 * Rows of a statement's result. The column descriptors follow the count in the reply that made
 * the result; rows come with request 69, through IDSRSCache when the statement has a cache size,
 * and a scrollable cursor is placed with 67 (absolute) and 68 (relative). Updates go through an
 * IDSPrepared over the same columns.
 */
public
class IDSResultSet implements ResultSet {

	protected static int defType, defConc;
	/**
	 * Request codes from IDSSocket; a fetch ORs FETCH with ROWS, COL, ABS or REL.
	 */
	private static final int
	FETCH = IDSSocket.FETCH, COL = IDSSocket.COL, ROWS = IDSSocket.ROWS, ABS = IDSSocket.ABS, REL = IDSSocket.REL,
	UPD = IDSSocket.UPD, DEL = IDSSocket.DEL, INS = IDSSocket.INS;

	protected IDSStatement stmt;
	/**
	 * Indexed from 1 to match JDBC column numbers; slot 0 stays null.
	 */
	protected IDSColumn[] columns;
	/**
	 * rowStat holds a status that leads a fetched row or the code apply last ran; currentRow is
	 * 1-based, 0 off a row, and negative for a row counted from the end until getRow resolves it.
	 */
	protected int rowStat, currentRow;
	/**
	 * When set, closing this result also closes its statement, and getStatement returns null.
	 */
	protected boolean dbmq;

	/**
	 * Null unless the statement has a cache size and the result is scrollable, or is forward-only,
	 * read-only and without long columns.
	 */
	private IDSRSCache cache;
	private IDSRSMetaData meta;
	private IDSPrepared upd;
	/**
	 * isNull reflects the last value read; scroll follows the statement's result type; onInsert
	 * marks the insert row.
	 */
	private boolean isNull, scroll, closed, onInsert;
	// -1 before the first row, 1 after the last, 0 on a row
	private int edge = -1;

	protected
	IDSResultSet(IDSStatement stmt) throws IOException {
		this.stmt = stmt;
		int i, count = stmt.getColumnCount();
		// Set when any column has a negative scale, the mark of a long column whose value may be
		// left out of the row and fetched later.
		boolean lg = false;
		// Slot 0 is unused; each column comes as type, scale, precision, flags, name, type name.
		columns = new IDSColumn[count + 1];
		for(i = 1; i <= count; i++) {
			IDSColumn col = columns[i] = new IDSColumn();
			col.fSqlType  = (short)stmt.readInt();
			col.ibScale   = (short)stmt.readInt();
			col.cbColDef  = stmt.readInt();
			col.fNullable = (short)stmt.readInt();
			col.szColName = stmt.readString();
			col.szColType = stmt.readString();
			lg |= col.ibScale < 0;
		}
		// Any type above TYPE_FORWARD_ONLY, insensitive or sensitive, counts as scrollable.
		scroll = stmt.rsType > TYPE_FORWARD_ONLY;
		// a forward-only cache runs ahead of the server's row, which a long column is fetched from
		// and an update changes
		if(stmt.cacheSize > 0 && (scroll || !lg && stmt.rsConc != CONCUR_UPDATABLE)) {
			// The cache thread is a daemon so an unclosed result set does not keep the JVM alive.
			cache = new IDSRSCache(this);
			cache.setDaemon(true);
			cache.start();
		}
	}

	//	conversions shared with IDSCallable

	public static
	int getInt(byte[] b) {
		// Truncates getLong, so a value wider than four bytes keeps only its low 32 bits.
		return (int)getLong(b);
	}

	public static
	long getLong(byte[] b) {
		// big-endian and signed, so a single byte 0xFF is -1
		long r = b.length > 0 ? b[0] : 0;
		// Each further byte shifts in below the rest: {0x01, 0x00} gives 256, {0xFF, 0x00} gives
		// -256, and an empty array gives 0.
		for(int i = 1; i < b.length; i++)
			r = (r << 8) | (b[i] & 0xFF);
		return r;
	}

	public static
	String hexString(byte[] b) {
		// Two uppercase hex digits per byte, high nibble first; {0x0A, 0xFF} gives 0AFF, as the
		// mask with 15 undoes the sign extension of a negative byte.
		StringBuffer sb = new StringBuffer(b.length * 2);
		for(int i = 0; i < b.length; i++)
			sb.append(Character.toUpperCase(Character.forDigit((b[i] >> 4) & 15, 16)))
			  .append(Character.toUpperCase(Character.forDigit(b[i] & 15, 16)));
		return sb.toString();
	}

	//	row movement

	/**
	 * Reads one row: its column count (one more when a row status leads), then the values. False
	 * when a negative count says there is none.
	 */
	private
	boolean readRow() throws IOException {
		int n = stmt.readInt();
		if(n < 0) return false;
		// A count above the column count means a status leads the row; it goes to rowStat and the
		// count drops by one to the number of values.
		if(n > columns.length - 1) {
			rowStat = stmt.readInt();
			n--;
		}
		for(int i = 1; i <= n; i++) {
			// The previous row's decoded text and lob are cleared so getString and the lob getters
			// decode this row afresh.
			columns[i].binary = stmt.readArray();
			columns[i].szValue = null;
			columns[i].lob = null;
		}
		return true;
	}

	/**
	 * Places the server's cursor with 67 (absolute row) or 68 (relative move); the reply gives the
	 * row number reached (0 before the first row, -1 after the last) and the row itself.
	 */
	private
	boolean position(int req, int row) throws SQLException {
		checkOpen();
		try {
			// Request, argument and reply are exchanged under the statement's lock so no other
			// user of the connection can interleave.
			synchronized(stmt.lock) {
				stmt.request(req);
				stmt.sendInt(row);
				stmt.verify(200);
				int at = stmt.readInt();
				// Worked cases: at 5 gives row 5 and edge 0; at 0 gives row 0 and edge -1, before
				// the first; at -1 gives row 0 and edge 1, after the last.
				currentRow = at > 0 ? at : 0;
				edge = at > 0 ? 0 : at == 0 ? -1 : 1;
				if(at > 0) readRow();
			}
			if(cache != null) cache.flush(this, false);
		} catch(IOException e) {
			stmt.onException(e);
		}
		// True only when the server reported a row.
		return edge == 0;
	}

	/**
	 * Moves by row (relative) or to row (pos ABS) through the cache, falling back to the server
	 * when the row lies outside it.
	 */
	private
	boolean move(int pos, int row) throws SQLException {
		checkOpen();
		// Any movement leaves the insert row.
		onInsert = false;
		if(cache == null) {
			// Without a cache, absolute moves and a scrollable result's relative moves place the
			// server's cursor directly.
			if(pos == ABS) return position(FETCH | ABS, row);
			if(scroll) return position(FETCH | REL, row);
			try {
				synchronized(stmt.lock) {
					// A forward-only result without a cache asks for the row that many steps
					// ahead; next passes 1.
					stmt.request(FETCH | ROWS);
					stmt.sendInt(row);
					stmt.verify(200);
					if(readRow()) {
						// currentRow counts up by the step; past the end it resets to 0, and edge
						// is 1 for a forward step, -1 for a backward one.
						currentRow += row;
						edge = 0;
					} else {
						currentRow = 0;
						edge = row > 0 ? 1 : -1;
					}
				}
			} catch(IOException e) {
				stmt.onException(e);
			}
			return edge == 0;
		}
		int n = 0;
		try {
			// As the branches below read it, fetch gives a positive count when the cache had the
			// row, 0 when the data ended within its reach, and a negative value otherwise.
			n = cache.fetch(this, pos, row);
		} catch(Exception e) {
			stmt.onException(e);
		}
		if(n > 0) {
			// currentRow 3 and next give 4; absolute(7) gives 7, and absolute(-1) gives -1, which
			// getRow later turns into a real number.
			currentRow = pos == ABS ? row : currentRow + row;
			edge = 0;
			return true;
		}
		// A forward-only miss is the end of the data. For a scrollable result, 0 places the server
		// after the last row on a forward step, with Integer.MIN_VALUE as afterLast sends, and
		// before the first row otherwise.
		if(!scroll) {
			currentRow = 0;
			edge = 1;
			return false;
		}
		// 0: the data ended inside the cache's reach
		if(n == 0) return position(FETCH | ABS, row > 0 ? Integer.MIN_VALUE : 0);
		if(pos == ABS) return position(FETCH | ABS, row);
		// A relative move counts from the server's cursor, so the cache first brings that cursor
		// back to this row.
		cache.anchor(stmt);
		return position(FETCH | REL, row);
	}

	private
	void checkOpen() throws SQLException {
		if(closed) throw new SQLException("ResultSet is closed");
	}

	private
	void checkScroll() throws SQLException {
		if(!scroll) throw new SQLException(IDSStatement.FORWARD_ONLY);
	}

	public
	boolean next() throws SQLException {
		// Unlike the other moves, next has no scroll check, so it serves forward-only results too.
		return move(REL, 1);
	}

	public
	boolean previous() throws SQLException {
		checkScroll();
		return move(REL, -1);
	}

	public
	boolean absolute(int row) throws SQLException {
		checkScroll();
		return move(ABS, row);
	}

	public
	boolean relative(int rows) throws SQLException {
		checkScroll();
		return move(REL, rows);
	}

	public
	boolean first() throws SQLException {
		// Goes through absolute, so a forward-only result throws here.
		return absolute(1);
	}

	public
	boolean last() throws SQLException {
		// -1 counts from the end; with a cache, currentRow stays -1 until getRow asks the server.
		return absolute(-1);
	}

	public
	void beforeFirst() throws SQLException {
		checkScroll();
		// Row 0 is the place before the first row.
		move(ABS, 0);
	}

	public
	void afterLast() throws SQLException {
		checkScroll();
		// Integer.MIN_VALUE asks for the place after the last row.
		move(ABS, Integer.MIN_VALUE);
	}

	public
	int getRow() throws SQLException {
		// a row counted from the end (the cache filled backward from after the last row) is
		// numbered by re-reading it
		if(currentRow < 0 && edge == 0) {
			// The cache first brings the server's cursor to this row, so the zero relative step
			// reports this row's number.
			if(cache != null) cache.anchor(stmt);
			position(FETCH | REL, 0);
		}
		return currentRow;
	}

	public
	boolean isBeforeFirst() throws SQLException {
		// edge starts at -1, so a new result is before the first row even when it holds no rows.
		return edge < 0;
	}

	public
	boolean isAfterLast() throws SQLException {
		return edge > 0;
	}

	public
	boolean isFirst() throws SQLException {
		// getRow may cost a server round trip when the row was reached from the end.
		return edge == 0 && getRow() == 1;
	}

	public
	boolean isLast() throws SQLException {
		// Tested by stepping: next, then back with absolute when the row number is known, else
		// with previous; so it costs fetches, needs a scrollable result and clears the insert row.
		checkScroll();
		if(edge != 0) return false;
		int row = currentRow;
		boolean last = !next();
		if(row > 0) absolute(row);
		else previous();
		return last;
	}

	public
	void close() throws SQLException {
		// A second close does nothing.
		if(closed) return;
		closed = true;
		// The cache thread stops before the statement lets go of this result.
		if(cache != null) cache.close();
		stmt.close(this);
		if(dbmq) stmt.close();
	}

	public
	boolean isClosed() throws SQLException {
		return closed;
	}

	public
	void setFetchDirection(int direction) throws SQLException {
		stmt.setFetchDirection(direction);
	}

	public
	int getFetchDirection() throws SQLException {
		return stmt.getFetchDirection();
	}

	public
	void setFetchSize(int rows) throws SQLException {
		// Only a negative size is checked; the size is not kept, and getFetchSize reports the
		// statement's cache size.
		if(rows < 0) throw new SQLException("value < 0");
	}

	public
	int getFetchSize() throws SQLException {
		return stmt.cacheSize;
	}

	public
	int getType() throws SQLException {
		return stmt.rsType;
	}

	public
	int getConcurrency() throws SQLException {
		return stmt.rsConc;
	}

	public
	Statement getStatement() throws SQLException {
		// A result whose close also closes the statement hides that statement.
		return dbmq ? null : stmt;
	}

	public
	SQLWarning getWarnings() throws SQLException {
		return stmt.getWarnings();
	}

	public
	void clearWarnings() throws SQLException {
		stmt.clearWarnings();
	}

	public
	String getCursorName() throws SQLException {
		return stmt.cursorName;
	}

	public
	ResultSetMetaData getMetaData() throws SQLException {
		checkOpen();
		// Made on first request and kept for later calls.
		return meta != null ? meta : (meta = new IDSRSMetaData(this));
	}

	public
	int findColumn(String label) throws SQLException {
		// Labels match case-insensitively and the lowest-numbered match wins when two columns
		// share a name.
		for(int i = 1; i < columns.length; i++)
			if(label.equalsIgnoreCase(columns[i].szColName)) return i;
		throw new SQLException("Column not found: " + label);
	}

	//	values

	private
	IDSColumn column(int i) throws SQLException {
		checkOpen();
		// The index check comes before the row check, so a bad index off a row reports the index.
		if(i < 1 || i >= columns.length) throw new SQLException("Column index out of range: " + i);
		if(edge != 0) throw new SQLException("No current row");
		return columns[i];
	}

	/**
	 * The value's bytes, a long column fetched on demand; sets wasNull.
	 */
	private
	byte[] value(int i) throws SQLException {
		// Anchoring comes first because a long column not yet here is read from the server's
		// current row.
		anchor(column(i));
		byte[] b = columns[i].getBytes(stmt, i, false);
		// The null test is stored so wasNull and getObject can report it after the getter returns.
		isNull = b == null;
		return b;
	}

	/**
	 * Brings the server's cursor back to this row before a long column is fetched from it.
	 */
	private
	void anchor(IDSColumn c) throws SQLException {
		// Only a long column without bytes yet, under a scrollable cache, needs the server's
		// cursor moved back to this row.
		if(c.binary == null && c.ibScale < 0 && cache != null && scroll) cache.anchor(stmt);
	}

	private
	boolean text(IDSColumn c) {
		// Bytes count as platform-charset text when stmt.bom is negative and bit 0x200 of
		// fNullable is clear; otherwise the statement's decoder applies.
		return stmt.bom < 0 && (c.fNullable & 0x200) == 0;
	}

	public
	boolean wasNull() throws SQLException {
		return isNull;
	}

	public
	String getString(int i) throws SQLException {
		byte[] b = value(i);
		IDSColumn c = columns[i];
		// A null value returns null before the stored text is consulted.
		if(b == null) return null;
		// Decoded text is kept in szValue until readRow clears it, so repeated calls decode once.
		if(c.szValue != null) return c.szValue;
		String s;
		switch(c.fSqlType) {
		case Types.BIT:
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
			// Integer types up to INTEGER go through getInt; bytes {0xFF, 0x38} give -200.
			s = Integer.toString(getInt(b));
			break;
		case Types.BIGINT:
			s = Long.toString(getLong(b));
			break;
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			s = hexString(b);
			break;
		case Types.FLOAT:
		case Types.DOUBLE:
			// Floating values arrive as IEEE bit patterns, read as a long for FLOAT and DOUBLE and
			// as an int for REAL.
			s = Double.toString(Double.longBitsToDouble(getLong(b)));
			break;
		case Types.REAL:
			s = Float.toString(Float.intBitsToFloat(getInt(b)));
			break;
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.CLOB:
			try {
				s = text(c) ? new String(b) : IDSSocket.getString(b, stmt.decoder);
			} catch(IOException e) {
				stmt.onException(e);
				return null;
			}
			break;
		default:
			// Other types, such as DECIMAL or dates, arrive as one-byte-per-char text.
			s = Socket.newString(b);
		}
		return c.szValue = s;
	}

	/**
	 * A binary number as a long, or null when the column holds text.
	 */
	private
	Number number(byte[] b, int type) {
		switch(type) {
		case Types.BIT:
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
			// All integer types widen to a Long, so a BIT byte 1 gives 1.
			return new Long(getLong(b));
		case Types.FLOAT:
		case Types.DOUBLE:
			return new Double(Double.longBitsToDouble(getLong(b)));
		case Types.REAL:
			return new Float(Float.intBitsToFloat(getInt(b)));
		}
		return null;
	}

	private
	Number number(int i) throws SQLException {
		byte[] b = value(i);
		// A null or empty value reads as 0, so getInt on SQL NULL returns 0 while wasNull reports
		// true.
		if(b == null || b.length == 0) return new Long(0);
		Number n = number(b, columns[i].fSqlType);
		if(n != null) return n;
		String s = getString(i).trim();
		try {
			// Text true or false maps to 1 or 0 by its length, case-insensitively; other text must
			// parse as a BigDecimal, so " 12.50 " trims to 12.50.
			if(s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))
				return new Long(s.length() == 4 ? 1 : 0);
			return new BigDecimal(s);
		} catch(NumberFormatException e) {
			throw new SQLException("Invalid number: " + s);
		}
	}

	public
	boolean getBoolean(int i) throws SQLException {
		// Any nonzero number is true, so 0.5 is true.
		return number(i).doubleValue() != 0;
	}

	public
	byte getByte(int i) throws SQLException {
		// Narrowing keeps the low bits: 300 gives 44.
		return number(i).byteValue();
	}

	public
	short getShort(int i) throws SQLException {
		return number(i).shortValue();
	}

	public
	int getInt(int i) throws SQLException {
		return number(i).intValue();
	}

	public
	long getLong(int i) throws SQLException {
		return number(i).longValue();
	}

	public
	float getFloat(int i) throws SQLException {
		return number(i).floatValue();
	}

	public
	double getDouble(int i) throws SQLException {
		return number(i).doubleValue();
	}

	public
	BigDecimal getBigDecimal(int i) throws SQLException {
		// Goes through the text, so a binary integer parses from its decimal string and a FLOAT
		// from Double.toString, whose exponent form such as 1.0E10 BigDecimal accepts.
		String s = getString(i);
		try {
			return s == null ? null : new BigDecimal(s.trim());
		} catch(NumberFormatException e) {
			throw new SQLException("Invalid number: " + s);
		}
	}

	public
	BigDecimal getBigDecimal(int i, int scale) throws SQLException {
		BigDecimal d = getBigDecimal(i);
		// Rounded to scale with the statement's rounding mode; 2.345 at scale 2 under half-up
		// rounding gives 2.35.
		return d == null ? null : d.setScale(scale, stmt.roundMode);
	}

	public
	byte[] getBytes(int i) throws SQLException {
		byte[] b = value(i);
		IDSColumn c = columns[i];
		// Null and binary columns return the bytes value gave.
		if(b == null || c.isBinary()) return b;
		if(c.fSqlType == Types.BLOB) {
			IDSLob l = (IDSLob)getBlob(i);
			b = l.getBytes(1, (int)l.length());
			// the locator stays the row's: this lob must not free it once collected
			l.open = false;
			return b;
		}
		// other columns give the bytes of their text
		String s = getString(i);
		// Text turns back into bytes in the platform charset when there is no encoder or text(c)
		// holds, else in the encoder's charset.
		return stmt.encoder == null || text(c) ? s.getBytes() : s.getBytes(java.nio.charset.Charset.forName(stmt.encoder));
	}

	/**
	 * The date or the time part of a column's text, as IDSCallable cuts it.
	 */
	private
	String dateTime(int i, boolean isDate) throws SQLException {
		String s = getString(i);
		if(s != null) {
			s = s.trim();
			// x is where the date part ends, three chars before the first colon: in yyyy-mm-dd
			// hh:mm:ss the colon is at 13, so x is 10, the date is chars 0 to 10 and the time
			// chars 11 to 19.
			int x = s.indexOf(':') - 3;
			// Text without a colon (x is -4) or too short for hh:mm:ss after x is returned whole,
			// so a date alone passes through.
			if(x < 8 || x + 9 > s.length()) return s;
			return isDate ? s.substring(0, x) : s.substring(x + 1, x + 9);
		}
		return s;
	}

	/**
	 * Text as a date (0), time (1) or timestamp (2); a date alone is a timestamp at midnight.
	 */
	private
	java.util.Date parse(String s, int which) throws SQLException {
		if(s == null) return null;
		s = s.trim();
		try {
			return which == 0 ? Date.valueOf(s) : which == 1 ? Time.valueOf(s)
					: Timestamp.valueOf(s.length() == 10 ? s + " 00:00:00" : s);
		} catch(IllegalArgumentException e) {
			// The valueOf methods signal a bad format with IllegalArgumentException, turned here
			// into a SQLException naming the text.
			throw new SQLException("Invalid date or time format: " + s);
		}
	}

	public
	Date getDate(int i) throws SQLException {
		return (Date)parse(dateTime(i, true), 0);
	}

	public
	Time getTime(int i) throws SQLException {
		return (Time)parse(dateTime(i, false), 1);
	}

	public
	Timestamp getTimestamp(int i) throws SQLException {
		return (Timestamp)parse(getString(i), 2);
	}

	public
	Date getDate(int i, Calendar cal) throws SQLException {
		String s = dateTime(i, true);
		// IDSPrepared.convert reads the text against cal, with the same kinds 0, 1 and 2 that
		// parse uses.
		return s == null ? null : new Date(IDSPrepared.convert(s, cal, 0));
	}

	public
	Time getTime(int i, Calendar cal) throws SQLException {
		String s = dateTime(i, false);
		return s == null ? null : new Time(IDSPrepared.convert(s, cal, 1));
	}

	public
	Timestamp getTimestamp(int i, Calendar cal) throws SQLException {
		String s = getString(i);
		return s == null ? null : new Timestamp(IDSPrepared.convert(s.trim(), cal, 2));
	}

	public
	Object getObject(int i) throws SQLException {
		Object o;
		// column checks the index and the row before the type picks a getter.
		switch(column(i).fSqlType) {
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
			o = new Integer(getInt(i));
			break;
		case Types.BIGINT:
			o = new Long(getLong(i));
			break;
		case Types.DECIMAL:
		case Types.NUMERIC:
			// DECIMAL and NUMERIC keep their exact digits through getBigDecimal.
			return getBigDecimal(i);
		case Types.REAL:
			o = new Float(getFloat(i));
			break;
		case Types.FLOAT:
		case Types.DOUBLE:
			o = new Double(getDouble(i));
			break;
		case Types.BIT:
			o = new Boolean(getBoolean(i));
			break;
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			return getBytes(i);
		case Types.BLOB:
			return getBlob(i);
		case Types.CLOB:
			return getClob(i);
		case Types.DATE:
			return getDate(i);
		case Types.TIME:
			return getTime(i);
		case Types.TIMESTAMP:
			return getTimestamp(i);
		default:
			// Any other type, such as CHAR, comes back as its text.
			return getString(i);
		}
		// Primitive getters give 0 or false for SQL NULL, so isNull, set by that getter's read,
		// turns those into null.
		return isNull ? null : o;
	}

	/**
	 * A stream of the value: from its bytes when they are here, else a long column streamed by the
	 * server, which a negative column number in request 66 asks for. Type 4 gives hex digits.
	 */
	private
	InputStream stream(int i, int type) throws SQLException {
		IDSColumn c = column(i);
		// An ASCII stream over a binary column becomes type 4, hex digits.
		if(c.isBinary() && type == 1) type = 4;
		anchor(c);
		byte[] b = c.binary;
		// A long column not yet in the row is asked for by its negated number, so column 3 sends
		// -3; a negative length in the reply means SQL NULL.
		if(b == null && c.ibScale < 0) try {
			synchronized(stmt.lock) {
				stmt.request(FETCH | COL);
				stmt.sendInt(-i);
				stmt.verify(200);
				int n = stmt.readInt();
				if(isNull = n < 0) return null;
				IDSStream s = new IDSStream(stmt, IDSSocket.empty, n, 0);
				s.hex = type == 4;
				return s;
			}
		} catch(IOException e) {
			stmt.onException(e);
		}
		// Otherwise the stream reads from bytes already in the row, which value fetches if need
		// be.
		b = value(i);
		return b == null ? null : new IDSStream(null, b, 0, type);
	}

	public
	InputStream getAsciiStream(int i) throws SQLException {
		return stream(i, 1);
	}

	public
	InputStream getUnicodeStream(int i) throws SQLException {
		String s = getString(i);
		// The text is encoded as UTF-16 big-endian, two bytes for each char.
		return s == null ? null : new java.io.ByteArrayInputStream(s.getBytes(java.nio.charset.StandardCharsets.UTF_16BE));
	}

	public
	InputStream getBinaryStream(int i) throws SQLException {
		return stream(i, 0);
	}

	public
	Reader getCharacterStream(int i) throws SQLException {
		InputStream in = stream(i, 1);
		if(in == null) return null;
		// A column the statement's decoder handles is read in that charset; text columns, or no
		// decoder, use the platform charset.
		if(stmt.decoder != null && !text(columns[i])) try {
			return new InputStreamReader(in, stmt.decoder);
		} catch(IOException e) {
			stmt.onException(e);
		}
		return new InputStreamReader(in);
	}

	public
	Blob getBlob(int i) throws SQLException {
		// value sets wasNull first; the lob then gets the column's locator, its kind and its
		// flags.
		return value(i) == null ? null : new IDSLob(stmt, columns[i].lob, IDSSocket.BLOB, columns[i].fNullable);
	}

	public
	Clob getClob(int i) throws SQLException {
		return value(i) == null ? null : new IDSLob(stmt, columns[i].lob, IDSSocket.CLOB, columns[i].fNullable);
	}

	public
	Object getObject(int i, Map map) throws SQLException {
		throw IDSSocket.noSupport(0);
	}

	public
	Ref getRef(int i) throws SQLException {
		throw IDSSocket.noSupport(2);
	}

	public
	Array getArray(int i) throws SQLException {
		throw IDSSocket.noSupport(1);
	}

	public
	URL getURL(int i) throws SQLException {
		throw IDSSocket.noSupport(0);
	}

	//	values by label

	public String getString(String l) throws SQLException { return getString(findColumn(l)); }
	/**
	 * Each label form resolves through findColumn, so an unknown label throws before any value is
	 * read.
	 */
	public boolean getBoolean(String l) throws SQLException { return getBoolean(findColumn(l)); }
	public byte getByte(String l) throws SQLException { return getByte(findColumn(l)); }
	public short getShort(String l) throws SQLException { return getShort(findColumn(l)); }
	public int getInt(String l) throws SQLException { return getInt(findColumn(l)); }
	public long getLong(String l) throws SQLException { return getLong(findColumn(l)); }
	public float getFloat(String l) throws SQLException { return getFloat(findColumn(l)); }
	public double getDouble(String l) throws SQLException { return getDouble(findColumn(l)); }
	public BigDecimal getBigDecimal(String l, int scale) throws SQLException { return getBigDecimal(findColumn(l), scale); }
	public BigDecimal getBigDecimal(String l) throws SQLException { return getBigDecimal(findColumn(l)); }
	public byte[] getBytes(String l) throws SQLException { return getBytes(findColumn(l)); }
	public Date getDate(String l) throws SQLException { return getDate(findColumn(l)); }
	public Time getTime(String l) throws SQLException { return getTime(findColumn(l)); }
	public Timestamp getTimestamp(String l) throws SQLException { return getTimestamp(findColumn(l)); }
	public Date getDate(String l, Calendar cal) throws SQLException { return getDate(findColumn(l), cal); }
	public Time getTime(String l, Calendar cal) throws SQLException { return getTime(findColumn(l), cal); }
	public Timestamp getTimestamp(String l, Calendar cal) throws SQLException { return getTimestamp(findColumn(l), cal); }
	public InputStream getAsciiStream(String l) throws SQLException { return getAsciiStream(findColumn(l)); }
	public InputStream getUnicodeStream(String l) throws SQLException { return getUnicodeStream(findColumn(l)); }
	public InputStream getBinaryStream(String l) throws SQLException { return getBinaryStream(findColumn(l)); }
	public Reader getCharacterStream(String l) throws SQLException { return getCharacterStream(findColumn(l)); }
	public Object getObject(String l) throws SQLException { return getObject(findColumn(l)); }
	public Object getObject(String l, Map map) throws SQLException { return getObject(findColumn(l), map); }
	public Blob getBlob(String l) throws SQLException { return getBlob(findColumn(l)); }
	public Clob getClob(String l) throws SQLException { return getClob(findColumn(l)); }
	public Ref getRef(String l) throws SQLException { return getRef(findColumn(l)); }
	public Array getArray(String l) throws SQLException { return getArray(findColumn(l)); }
	public URL getURL(String l) throws SQLException { return getURL(findColumn(l)); }

	//	updates, through an IDSPrepared over these columns

	private
	IDSPrepared updater() throws SQLException {
		checkOpen();
		// Only an updatable result gets an updater; it is made once and kept, so values set over
		// several update calls add up in it.
		if(stmt.rsConc != CONCUR_UPDATABLE) throw new SQLException("ResultSet is CONCUR_READ_ONLY");
		return upd != null ? upd : (upd = new IDSPrepared(stmt, columns));
	}

	/**
	 * Runs the registered changes as UPD, DEL or INS on the server's row, which the cache first
	 * brings back to this one.
	 */
	private
	void apply(int sc) throws SQLException {
		IDSPrepared p = updater();
		// An update or delete needs a current row; an insert does not, since it runs from the
		// insert row.
		if(sc != INS && edge != 0) throw new SQLException("No current row");
		// With a scrollable cache the server's cursor may sit elsewhere, so it comes back to this
		// row before the change.
		if(sc != INS && cache != null && scroll) cache.anchor(stmt);
		p.execute(sc);
		// rowStat takes the code so rowUpdated and its siblings can report it; a status leading a
		// fetched row sets it too.
		rowStat = sc;
		// A scrollable result re-reads the updated row; a delete flushes the cache instead.
		if(sc == UPD && scroll) refreshRow();
		else if(cache != null && sc == DEL) cache.flush(this, true);
	}

	public boolean rowUpdated() throws SQLException { return rowStat == UPD; }
	public boolean rowInserted() throws SQLException { return rowStat == INS; }
	public boolean rowDeleted() throws SQLException { return rowStat == DEL; }

	public void updateRow() throws SQLException { apply(UPD); }
	public void deleteRow() throws SQLException { apply(DEL); }

	public
	void insertRow() throws SQLException {
		// insertRow needs moveToInsertRow first, and any movement clears that state.
		if(!onInsert) throw new SQLException("Not on the insert row");
		apply(INS);
	}

	public
	void refreshRow() throws SQLException {
		checkScroll();
		if(cache != null) cache.anchor(stmt);
		// The status is saved across the zero relative move, as readRow may replace it, and
		// restored only when the row is still there.
		int stat = rowStat;
		if(position(FETCH | REL, 0)) rowStat = stat;
	}

	public
	void cancelRowUpdates() throws SQLException {
		// clearBatch on the updater drops the values set so far, the same step moveToInsertRow
		// takes.
		updater().clearBatch();
	}

	public
	void moveToInsertRow() throws SQLException {
		updater().clearBatch();
		onInsert = true;
	}

	public
	void moveToCurrentRow() throws SQLException {
		// updater is called only for its checks that the result is open and updatable.
		updater();
		onInsert = false;
	}

	/**
	 * A null takes the column's own SQL type from its descriptor.
	 */
	public void updateNull(int i) throws SQLException { updater().setNull(i, columns[i].fSqlType); }
	public void updateBoolean(int i, boolean x) throws SQLException { updater().setBoolean(i, x); }
	public void updateByte(int i, byte x) throws SQLException { updater().setByte(i, x); }
	public void updateShort(int i, short x) throws SQLException { updater().setShort(i, x); }
	public void updateInt(int i, int x) throws SQLException { updater().setInt(i, x); }
	public void updateLong(int i, long x) throws SQLException { updater().setLong(i, x); }
	public void updateFloat(int i, float x) throws SQLException { updater().setFloat(i, x); }
	public void updateDouble(int i, double x) throws SQLException { updater().setDouble(i, x); }
	public void updateBigDecimal(int i, BigDecimal x) throws SQLException { updater().setBigDecimal(i, x); }
	public void updateString(int i, String x) throws SQLException { updater().setString(i, x); }
	public void updateBytes(int i, byte[] x) throws SQLException { updater().setBytes(i, x); }
	public void updateDate(int i, Date x) throws SQLException { updater().setDate(i, x); }
	public void updateTime(int i, Time x) throws SQLException { updater().setTime(i, x); }
	public void updateTimestamp(int i, Timestamp x) throws SQLException { updater().setTimestamp(i, x); }
	public void updateAsciiStream(int i, InputStream x, int length) throws SQLException { updater().setAsciiStream(i, x, length); }
	public void updateBinaryStream(int i, InputStream x, int length) throws SQLException { updater().setBinaryStream(i, x, length); }
	public void updateCharacterStream(int i, Reader x, int length) throws SQLException { updater().setCharacterStream(i, x, length); }
	/**
	 * The target type is the column's SQL type, with the caller's scale.
	 */
	public void updateObject(int i, Object x, int scale) throws SQLException { updater().setObject(i, x, columns[i].fSqlType, scale); }
	public void updateObject(int i, Object x) throws SQLException { updater().setObject(i, x); }
	public void updateBlob(int i, Blob x) throws SQLException { updater().setBlob(i, x); }
	public void updateClob(int i, Clob x) throws SQLException { updater().setClob(i, x); }
	public void updateRef(int i, Ref x) throws SQLException { updater().setRef(i, x); }
	public void updateArray(int i, Array x) throws SQLException { updater().setArray(i, x); }

	/**
	 * Label forms resolve through findColumn and then run the numbered setter.
	 */
	public void updateNull(String l) throws SQLException { updateNull(findColumn(l)); }
	public void updateBoolean(String l, boolean x) throws SQLException { updateBoolean(findColumn(l), x); }
	public void updateByte(String l, byte x) throws SQLException { updateByte(findColumn(l), x); }
	public void updateShort(String l, short x) throws SQLException { updateShort(findColumn(l), x); }
	public void updateInt(String l, int x) throws SQLException { updateInt(findColumn(l), x); }
	public void updateLong(String l, long x) throws SQLException { updateLong(findColumn(l), x); }
	public void updateFloat(String l, float x) throws SQLException { updateFloat(findColumn(l), x); }
	public void updateDouble(String l, double x) throws SQLException { updateDouble(findColumn(l), x); }
	public void updateBigDecimal(String l, BigDecimal x) throws SQLException { updateBigDecimal(findColumn(l), x); }
	public void updateString(String l, String x) throws SQLException { updateString(findColumn(l), x); }
	public void updateBytes(String l, byte[] x) throws SQLException { updateBytes(findColumn(l), x); }
	public void updateDate(String l, Date x) throws SQLException { updateDate(findColumn(l), x); }
	public void updateTime(String l, Time x) throws SQLException { updateTime(findColumn(l), x); }
	public void updateTimestamp(String l, Timestamp x) throws SQLException { updateTimestamp(findColumn(l), x); }
	public void updateAsciiStream(String l, InputStream x, int length) throws SQLException { updateAsciiStream(findColumn(l), x, length); }
	public void updateBinaryStream(String l, InputStream x, int length) throws SQLException { updateBinaryStream(findColumn(l), x, length); }
	public void updateCharacterStream(String l, Reader x, int length) throws SQLException { updateCharacterStream(findColumn(l), x, length); }
	public void updateObject(String l, Object x, int scale) throws SQLException { updateObject(findColumn(l), x, scale); }
	public void updateObject(String l, Object x) throws SQLException { updateObject(findColumn(l), x); }
	public void updateBlob(String l, Blob x) throws SQLException { updateBlob(findColumn(l), x); }
	public void updateClob(String l, Clob x) throws SQLException { updateClob(findColumn(l), x); }
	public void updateRef(String l, Ref x) throws SQLException { updateRef(findColumn(l), x); }
	public void updateArray(String l, Array x) throws SQLException { updateArray(findColumn(l), x); }

	//	JDBC 4 members with no path in this driver

	public RowId getRowId(int i) throws SQLException { throw IDSSocket.noSupport(0); }
	public RowId getRowId(String l) throws SQLException { throw IDSSocket.noSupport(0); }
	public void updateRowId(int i, RowId x) throws SQLException { throw IDSSocket.noSupport(0); }
	public void updateRowId(String l, RowId x) throws SQLException { throw IDSSocket.noSupport(0); }
	public int getHoldability() throws SQLException { throw IDSSocket.noSupport(0); }
	public void updateNString(int i, String x) throws SQLException { throw IDSSocket.noSupport(0); }
	public void updateNString(String l, String x) throws SQLException { throw IDSSocket.noSupport(0); }
	public void updateNClob(int i, NClob x) throws SQLException { throw IDSSocket.noSupport(0); }
	public void updateNClob(String l, NClob x) throws SQLException { throw IDSSocket.noSupport(0); }
	public NClob getNClob(int i) throws SQLException { throw IDSSocket.noSupport(0); }
	public NClob getNClob(String l) throws SQLException { throw IDSSocket.noSupport(0); }
	public SQLXML getSQLXML(int i) throws SQLException { throw IDSSocket.noSupport(0); }
	public SQLXML getSQLXML(String l) throws SQLException { throw IDSSocket.noSupport(0); }
	public void updateSQLXML(int i, SQLXML x) throws SQLException { throw IDSSocket.noSupport(0); }
	public void updateSQLXML(String l, SQLXML x) throws SQLException { throw IDSSocket.noSupport(0); }
	public String getNString(int i) throws SQLException { throw IDSSocket.noSupport(0); }
	public String getNString(String l) throws SQLException { throw IDSSocket.noSupport(0); }
	public Reader getNCharacterStream(int i) throws SQLException { throw IDSSocket.noSupport(0); }
	public Reader getNCharacterStream(String l) throws SQLException { throw IDSSocket.noSupport(0); }
	public void updateNCharacterStream(int i, Reader x, long length) throws SQLException { throw IDSSocket.noSupport(0); }
	public void updateNCharacterStream(String l, Reader x, long length) throws SQLException { throw IDSSocket.noSupport(0); }
	public void updateAsciiStream(int i, InputStream x, long length) throws SQLException { throw IDSSocket.noSupport(0); }
	public void updateBinaryStream(int i, InputStream x, long length) throws SQLException { throw IDSSocket.noSupport(0); }
	public void updateCharacterStream(int i, Reader x, long length) throws SQLException { throw IDSSocket.noSupport(0); }
	public void updateAsciiStream(String l, InputStream x, long length) throws SQLException { throw IDSSocket.noSupport(0); }
	public void updateBinaryStream(String l, InputStream x, long length) throws SQLException { throw IDSSocket.noSupport(0); }
	public void updateCharacterStream(String l, Reader x, long length) throws SQLException { throw IDSSocket.noSupport(0); }
	public void updateBlob(int i, InputStream x, long length) throws SQLException { throw IDSSocket.noSupport(0); }
	public void updateBlob(String l, InputStream x, long length) throws SQLException { throw IDSSocket.noSupport(0); }
	public void updateClob(int i, Reader x, long length) throws SQLException { throw IDSSocket.noSupport(0); }
	public void updateClob(String l, Reader x, long length) throws SQLException { throw IDSSocket.noSupport(0); }
	public void updateNClob(int i, Reader x, long length) throws SQLException { throw IDSSocket.noSupport(0); }
	public void updateNClob(String l, Reader x, long length) throws SQLException { throw IDSSocket.noSupport(0); }
	public void updateNCharacterStream(int i, Reader x) throws SQLException { throw IDSSocket.noSupport(0); }
	public void updateNCharacterStream(String l, Reader x) throws SQLException { throw IDSSocket.noSupport(0); }
	public void updateAsciiStream(int i, InputStream x) throws SQLException { throw IDSSocket.noSupport(0); }
	public void updateBinaryStream(int i, InputStream x) throws SQLException { throw IDSSocket.noSupport(0); }
	public void updateCharacterStream(int i, Reader x) throws SQLException { throw IDSSocket.noSupport(0); }
	public void updateAsciiStream(String l, InputStream x) throws SQLException { throw IDSSocket.noSupport(0); }
	public void updateBinaryStream(String l, InputStream x) throws SQLException { throw IDSSocket.noSupport(0); }
	public void updateCharacterStream(String l, Reader x) throws SQLException { throw IDSSocket.noSupport(0); }
	public void updateBlob(int i, InputStream x) throws SQLException { throw IDSSocket.noSupport(0); }
	public void updateBlob(String l, InputStream x) throws SQLException { throw IDSSocket.noSupport(0); }
	public void updateClob(int i, Reader x) throws SQLException { throw IDSSocket.noSupport(0); }
	public void updateClob(String l, Reader x) throws SQLException { throw IDSSocket.noSupport(0); }
	public void updateNClob(int i, Reader x) throws SQLException { throw IDSSocket.noSupport(0); }
	public void updateNClob(String l, Reader x) throws SQLException { throw IDSSocket.noSupport(0); }
	public <T> T getObject(int i, Class<T> type) throws SQLException { throw IDSSocket.noSupport(0); }
	public <T> T getObject(String l, Class<T> type) throws SQLException { throw IDSSocket.noSupport(0); }
	/**
	 * Nothing is wrapped: isWrapperFor is false for every interface and unwrap always throws.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException { return false; }
	public <T> T unwrap(Class<T> iface) throws SQLException { throw IDSSocket.wrapperNoSupport(); }
}

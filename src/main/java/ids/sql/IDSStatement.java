/*
 * Implements a JDBC Statement over the connection's socket. The first constructor opens a server
 * cursor with a GET request and keeps the reply's statement id and result-set options. After that,
 * SQL text, settings, cancels and batches go out as request codes written under the socket lock
 * and are answered through verify and readInt. submit is the shared path for execute, executeQuery
 * and executeUpdate, and leaves either a result set or an update count in fields that
 * getResultSet, getUpdateCount and getMoreResults read. A negative count from the server stands
 * for a result set, and its magnitude is what getColumnCount reports.
 */
package ids.sql;

import ids.net.Socket;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Observable;
import java.util.Vector;

public
 class IDSStatement extends IDSSocket
  implements Statement {

    protected IDSResultSet resultSet;
    protected int     updateCount;
    protected int     maxRows;
    protected int     maxWidth;
    protected String  cursorName;
    protected int     roundMode;
    protected int     queryTimeout;
    protected int     cacheSize;
    protected int     rsType, rsConc,
                      rsHint;
    protected Vector  batch;
    protected IDSConnection conn;
    protected IDSColumn[] params;

    /**
     * Socket buffer size that the first constructor hands to the superclass.
     */
    protected static int bufSize = 4096;
    protected static int[] defKey = new int[0];

    /**
     * Fallback cache size used when the connection's rsc is below 1; setDefaultCacheSize ignores
     * negative values.
     */
    private static int defCacheSize;
    /**
     * The request line is sent in slices: offsets 0-3 give "GET ", offsets 4-9 give "/conn?", and
     * each later field is sent with or without its leading ampersand.
     */
    private static  byte[] GET_OPEN = Socket.newBytes
     ("GET /conn?cur=&con=&st=&open=");

   protected
    IDSStatement(IDSConnection conn, int type, int conc)
     throws SQLException {
          // Everything below is written while holding the connection's monitor, so the opening
          // request goes out as one piece with respect to other code that synchronizes on the
          // connection.
          super (conn, bufSize, false);
         try {
            synchronized (conn) {
              // conc carries two values: its low 10 bits are the concurrency and the higher bits
              // are a fetch hint, e.g. conc = (3 << 10) | 1008 gives hint 3 and concurrency 1008.
              int bits, hint = conc >> 10;

              // bits becomes 1 once any query field is written, so that each later field starts
              // one byte earlier in GET_OPEN and includes the separating ampersand.
              bits = 0;

/* Forward cursor. */

              send(GET_OPEN,0,4);
              send(Socket.encode(conn.cgi));

              send(GET_OPEN,4,6);
              // A type of 0 takes the result-set default, and if that is also 0 the statement
              // stays forward-only and sends no cur field.
              if ((type &= 0x3ff) == 0)
                type = IDSResultSet.defType;
              if ((rsType = type) == 0)
                rsType = ResultSet.TYPE_FORWARD_ONLY;
              else {
                send(GET_OPEN,10,4);
                // The type is sent as an offset from TYPE_FORWARD_ONLY, so TYPE_SCROLL_INSENSITIVE
                // (1004) goes over as 2.
                send(Integer.toString (type - ResultSet.TYPE_FORWARD_ONLY + 1));
                bits = 1;
              }

/* Read-only concurrency. */

              if ((conc &= 0x3ff) == 0)
                conc = IDSResultSet.defConc;
              if ((rsConc = conc) == 0)
                rsConc = ResultSet.CONCUR_READ_ONLY;
              else {
                // After an earlier field this sends "&con=" (offset 14, length 5), otherwise
                // "con=" (offset 15, length 4); the st and open fields below use the same scheme.
                send(GET_OPEN,15 - bits,4 + bits);
                send(Integer.toString (conc - ResultSet.CONCUR_READ_ONLY + 1));
                bits = 1;
              }

              // The st field is sent only for a positive hint taken from the high bits of conc.
              if (hint > 0) {
                send(GET_OPEN,20 - bits,3 + bits);
                send(Integer.toString (hint));
                bits = 1;
              }

              // open is written on every path and carries the connection's tid.
              send(GET_OPEN,24 - bits,5 + bits);
              send(Integer.toString (conn.tid));
              send(Socket.HTTP_2CRLF);
              // The reply check chooses the next step: one outcome reads the statement id into
              // sid, and the other switches the socket to SSL when the connection uses it.
              if (!verify(HttpURLConnection.HTTP_CREATED))
                sid = readInt();
              else if (conn.onSSL())
                enableSSL(conn.getContext());
            }
          }
         catch (IOException ioe) { conn.onException (ioe); }

         // A positive rsc on the connection wins; otherwise the static default applies.
         if ((cacheSize = conn.rsc) < 1)
           cacheSize = defCacheSize;
         roundMode = 6;
         this.conn = conn;
         rsHint = ResultSet.FETCH_FORWARD;
         open = true;
       }

    /**
     * Builds a statement from another one; this constructor sets only open among this class's
     * fields, so conn keeps its initial value of null.
     */
    protected
     IDSStatement(IDSStatement src, int rsType)
     throws SQLException {
         super (src, rsType, true);
         open = true;
      }

    /**
     * Sends sql with the given request type, then reads a count and the maximum field width. For
     * type 0 the count becomes updateCount, and a negative count creates a result set. For other
     * types a positive count is the number of parameter descriptions that follow. Returns true
     * only for a negative count.
     */
    protected boolean submit (String sql, int type)
     throws SQLException {

        int count = 0;
        // the current result set closes before another result comes
        if (resultSet != null) resultSet.close();
        try {
           // Each request and its reply happen under the socket lock, so the reply is read by the
           // thread that sent the request.
           synchronized (lock) {
             request (POST | SQL | type);
             sendString (sql);
             verify (200);
             count = readInt();
             maxWidth = readInt();

             if (type == 0) {
               updateCount = count;
               resultSet = count < 0 ? new IDSResultSet(this) : null;
             }
              else
             if (count > 0) {
               // Descriptions are stored 1-based to match JDBC parameter indexes, leaving slot 0
               // null. Each one is read as four ints followed by two strings, in this fixed order.
               params = new IDSColumn [count + 1];
               for (int i = 1; i <= count; i++) {
                 IDSColumn col = params[i] = new IDSColumn();
                 col.fSqlType   = (short)readInt();
                 col.ibScale    = (short)readInt();
                 col.cbColDef   = readInt();
                 col.fNullable  = (short)readInt();
                 col.szColName = readString();
                 col.szColType = readString();
                }
              }
            }
          }
       catch (IOException ioe) { onException (ioe); }
       // If onException returns after an I/O failure, count is still 0 and false is returned.
       return count < 0;
    }

    /**
     * Recovers the magnitude from a negative updateCount, e.g. -4 gives 4; zero or a positive
     * update count gives 0.
     */
    protected int getColumnCount() {
       int count = updateCount;
       if (count < 0) return -count;
       return 0;
    }

   protected static String NOT_QUERY =
    "Non-query submitted through executeQuery().";
   protected static String NOT_UPDATE =
    "Query submitted through executeUpdate().";
   protected static String FORWARD_ONLY =
    "ResultSet is TYPE_FORWARD_ONLY";

    /**
     * Sends one setting and returns its value so the setters can store it. A negative value throws
     * before anything is sent, so the stored field keeps its old value.
     */
    protected int postInfo (int what, int value) throws SQLException {
       if (value >= 0)
       try {
         synchronized (lock) {
           request (POST | INFO | what); sendInt (value);
           verify (0);
         }
       }
      catch (IOException ioe) { onException (ioe); }
      else throw new SQLException ("value < 0");
      return value;
    }

    /**
     * Called for a result set that is being closed. Only the statement's current result set is
     * cleared and cancelled, and every Throwable is swallowed, so this call never throws.
     */
    protected void close (ResultSet rs) {
       try {
         synchronized (lock) {
           if (open && rs == resultSet) {
             resultSet = null;
             request (INFO | CANCL);
             verify (0);
           }
         }
       }
      catch (Throwable th) {}
    }

    public void setRoundingMode(int mode) { roundMode = mode; }

    public int getCacheSize() { return cacheSize; }
    public void setCacheSize (int value) {
       if (value >= 0) cacheSize = value; }

    public static int getDefaultCacheSize() { return defCacheSize; }
    public static void setDefaultCacheSize(int value) {
       if (value >= 0) defCacheSize = value; }

    public ResultSet executeQuery (String sql) throws SQLException {
      if (execute (sql)) return resultSet;
      throw new SQLException (NOT_QUERY);
    }

    public int executeUpdate (String sql) throws SQLException {
      if (!execute (sql)) return updateCount;
      throw new SQLException (NOT_UPDATE);
    }

    /**
     * When a watcher is set and the statement is open, the watcher is handed a new Observable. If
     * the watcher adds an observer to it, close returns early and the statement stays open.
     */
    public void close() throws SQLException {
       if (watcher == null || !open) {}
       else {
         Observable obs = new Observable();
         watcher.update (obs, this);
         if (obs.countObservers() > 0)
           return;
        }
       if (conn != null) super.close();
      }

    public int getMaxFieldSize() throws SQLException {
     return maxWidth; }
    /**
     * setMaxFieldSize, setMaxRows and setQueryTimeout all reject negative values through postInfo.
     */
    public void setMaxFieldSize (int max) throws SQLException {
     maxWidth = postInfo (MAX, max); }

    public int getMaxRows() throws SQLException { return maxRows; }
    public void setMaxRows (int max) throws SQLException {
                maxRows = postInfo (ROWS, max); }

    public void setEscapeProcessing (boolean enable) throws SQLException {
   // The flag is sent as 1 or 0, and no field records it.
   postInfo (ESC, enable ? 1 : 0); }

    public int getQueryTimeout() throws SQLException { return queryTimeout; }
    public void setQueryTimeout (int seconds) throws SQLException {
     queryTimeout = postInfo (QTO, seconds); }

    public void cancel() throws SQLException {
      try {
        synchronized (lock) {
          request (POST | INFO | CANCL); verify (0);
        }
      }
     catch (IOException ioe) { onException (ioe); }
    }

    /**
     * clearWarnings makes the same getError call and discards its result.
     */
    public SQLWarning getWarnings() throws SQLException {
     return getError(); }
    public void clearWarnings() throws SQLException {
     getError(); }

    public void setCursorName (String name) throws SQLException {
      try {
        synchronized (lock) {
          request (POST | SQL | CSR); sendString (name); verify (0);
        }
      }
     catch (IOException ioe) { onException (ioe); }
     // The name is recorded even when onException returns after an I/O failure.
     cursorName = name;
   }

    public boolean execute (String sql) throws SQLException {
      return submit (sql, QUERY); }

    public ResultSet getResultSet() throws SQLException { return resultSet; }
    public int getUpdateCount() throws SQLException {
      // A negative updateCount means a result set is current, and it is reported as -1.
      return updateCount < 0 ? -1 : updateCount; }

    /**
     * The old result set is closed and the count reset first, so a false return leaves
     * getUpdateCount at -1. If the reply check fails, the pending input is discarded. Otherwise a
     * fresh count is read, and a negative count opens the next result set.
     */
    public boolean getMoreResults() throws SQLException {
       updateCount = -1;
       if (resultSet != null) resultSet.close();
       try {
         synchronized (lock) {
           resultSet = null;
           request (MORE);
           if (!verify (HttpURLConnection.HTTP_NOT_FOUND)) {
             flushInput(); return false; }
           updateCount = readInt();
           if (updateCount < 0)
             resultSet = new IDSResultSet (this);
        }
      }
     catch (IOException ioe) { onException (ioe); }
     return updateCount < 0;
   }

    public void setFetchDirection (int hint) throws SQLException {
      // Directions other than FETCH_FORWARD are accepted only on scrollable types.
      if (hint == ResultSet.FETCH_FORWARD ||
       rsType > ResultSet.TYPE_FORWARD_ONLY)
        rsHint = hint;
      else throw new SQLException(FORWARD_ONLY);
    }

    public int getFetchDirection() throws SQLException { return rsHint; }

    public void setFetchSize (int cacheSize) throws SQLException {
       // A negative size goes to postInfo, which throws the "value < 0" exception.
       if (cacheSize >= 0) this.cacheSize = cacheSize;
      else postInfo (0, -1);
    }

    public int getFetchSize() throws SQLException { return cacheSize; }

    public int getResultSetConcurrency() throws SQLException { return rsConc; }
    public int getResultSetType() throws SQLException { return rsType; }

    public void addBatch (String sql) throws SQLException {
      if (batch == null) batch = new Vector();
      batch.addElement (sql);
    }

    public void clearBatch() throws SQLException {
      if (batch != null) batch.removeAllElements();
    }

    public int[] executeBatch() throws SQLException {
      // An empty or never-used batch returns an empty array without contacting the server.
      int count = batch == null ? 0 : batch.size();
      int[] result = new int[count];
      if (count == 0)
        return result;
      try {
        synchronized (lock) {
          // The statements are framed by a BATCH start request and an INFO|BATCH end request, each
          // sent as its own SQL request between them. verify then reads one reply per statement
          // into result.
          request (POST | INFO | BATCH);
          for (int i = 0; i < count; i++) {
           request (POST | SQL | QUERY);
           sendString ((String)batch.elementAt(i));
          }
          request (INFO | BATCH);
          // The finally block clears the batch even when verify throws.
          verify (result, 0, count, null);
        }
      }
    catch (IOException ioe) { onException (ioe); }
    finally { clearBatch(); }
     return result;
    }

    /**
     * Reads up to count replies into result starting at pos and returns how many were left unread:
     * 0 normally, more when a 204 reply ends the list early. Code 600 marks a statement
     * EXECUTE_FAILED and collects its failure, and any other code besides 200 and 204 throws at
     * once. For example, count 3 with replies 200 (5), 600 and 200 (2) leaves {5, EXECUTE_FAILED,
     * 2} and throws one exception.
     */
    protected int verify (int[] result, int pos, int count,
     SQLException chain) throws IOException, SQLException {
      SQLException next = null;
      byte[] msg;
      flushOutput();
/* Inspect results. */
      resultSet = null;
      while (count > 0) {
        // Each reply must begin with the SERVER_REPLY marker, or the whole exchange is aborted.
        if (read() != SERVER_REPLY)
          throw new IOException ("Fatal network error");

        int code = readInt();
    msg  = readArray();
    if (code == 200)
        result[pos] = readInt();
      else if (code == HttpURLConnection.HTTP_NO_CONTENT)
        break;
      else {
       SQLException failure = error (msg, code);
/* 600 marks a failed statement; the remaining ones are still read. */
       if (code == 600) {
         result[pos] = EXECUTE_FAILED;
         // The first failure heads the chain, as a plain SQLException when jdk is below 2 and as a
         // BatchUpdateException otherwise. Later failures are appended to it.
         if (next == null)
         if (jdk < 2)
           next = failure;
         else
           next = new BatchUpdateException (failure.getMessage(),
            failure.getSQLState(), failure.getErrorCode(), result);
         else next.setNextException (failure);
       }
       else throw failure;
      }
      count--; pos++;
     }
    // When chain is given, the failures are chained onto it instead of thrown.
    if (next != null)
      if (chain == null)
        throw counts (next, result);
      else chain.setNextException (next);
    return count;
   }

    /**
     * The head failure again over the final counts: a BatchUpdateException copies them when made.
     */
    protected static SQLException counts (SQLException e, int[] result) {
      // A plain SQLException carries no counts and is returned unchanged.
      if (!(e instanceof BatchUpdateException)) return e;
      SQLException b = new BatchUpdateException (e.getMessage(),
       e.getSQLState(), e.getErrorCode(), result);
      // The chain of later failures moves onto the rebuilt exception.
      b.setNextException (e.getNextException());
      return b;
    }

    public Connection getConnection() throws SQLException { return conn; }

    /**
     * The generated-key, holdability, pooling and close-on-completion methods all throw
     * noSupport(0).
     */
    public boolean execute (String sql, int keys) throws SQLException { throw noSupport(0); }
    public boolean execute (String sql, int[] columns) throws SQLException { throw noSupport(0); }
    public boolean execute (String sql, String[] columns) throws SQLException { throw noSupport(0); }
    public int executeUpdate (String sql, int keys) throws SQLException { throw noSupport(0); }
    public int executeUpdate (String sql, int[] columns) throws SQLException { throw noSupport(0); }
    public int executeUpdate (String sql, String[] columns) throws SQLException { throw noSupport(0); }
    public boolean getMoreResults (int current) throws SQLException { throw noSupport(0); }
    public ResultSet getGeneratedKeys() throws SQLException { throw noSupport(0); }
    public int getResultSetHoldability() throws SQLException { throw noSupport(0); }
    public boolean isClosed() throws SQLException { return !open; }
    public void setPoolable (boolean poolable) throws SQLException { throw noSupport(0); }
    public boolean isPoolable() throws SQLException { throw noSupport(0); }
    public void closeOnCompletion() throws SQLException { throw noSupport(0); }
    public boolean isCloseOnCompletion() throws SQLException { throw noSupport(0); }
    public boolean isWrapperFor (Class<?> iface) throws SQLException { return false; }
    public <T> T unwrap (Class<T> iface) throws SQLException { throw wrapperNoSupport(); }
}

package ids.sql;

import ids.net.Socket;
import ids.ssl.SSLContext;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import netscape.security.PrivilegeManager;

/**
 * IDSConnection class, extended from the IDSSocket class.
 *
 **/
public class IDSConnection extends IDSSocket implements Connection {
  protected boolean autoCommit;
  protected boolean readOnly;
  protected byte dbms, tisol;
  protected int tid, rsc;
  protected String catalog, url;
  protected IDSDBMetaData meta;
  private static byte[] GET_CONN = Socket.newBytes("GET  HTTP/1.0\r\nUser-Agent: IDS-JDBC-Driver/");
  private static final String InvalidURL = "Invalid connection URL";
  protected String cgi;

  /**
   * Create the IDSConnection object, establish the connection to the server
   * using the connection URL and properties.
   *
   * @see                  java.sql.DriverManager#getConnection
   */
  public IDSConnection(String url, Properties props) throws SQLException {

    super(1024);
    if (!url.startsWith("jdbc:ids://")) throw new SQLException(InvalidURL);
    this.url = url;
    url = makeURL(url.substring(11), props);
    int port = 80, i = url.indexOf('/');
    int ci = url.indexOf("/conn?");
    if (i == -1 || ci == -1) throw new SQLException(InvalidURL);
    // E.g. "h:81/x/idsc/conn?dsn=a" gives host "h:81", cgi "/x/idsc", path "/conn?dsn=a" and spath
    // "/x/idsc/conn?dsn=a". spath is always cgi + path.
    String host = url.substring(0, i), path = url.substring(ci), spath = url.substring(i);
    cgi = url.substring(i, ci);
    // Host "." selects a named pipe, and a non-empty cgi then names the machine, e.g.
    // "./srv/conn?..." opens \\srv\pipe\jdbc_ids.
    if (host.equals(".")) {
      if (cgi.length() > 0) {
        host = cgi.substring(1);
        spath = path;
        cgi = "";
      }
      // named pipe on the given machine
      host = "\\\\"+host+"\\pipe\\jdbc_ids";
      setSocketType(16);
    } else if ((i = host.indexOf(':')) != -1) {
      port = Integer.parseInt(host.substring(i+1));
      host = host.substring(0, i);
    }
    Properties ps = (props != null) ? (Properties)props.clone() : new Properties();
    try {
      String query, value;
      String sslPath = "/conn?ssl=1";
      boolean ssl = false;
      SSLContext context = null;
      StringBuffer sbuf = null;
      int len = 0, st;

      // parse the query parameters; values may be quoted and separated by '&' or ';'
      for (query = path.substring(6); (i = query.indexOf('=')) >= 0; query = value.substring(i + 1)) {
        String key = query.substring(0, i);
        value = query.substring(i + 1);
        if (value.length() == 0) break;
        int p2 = 0, c = value.charAt(0);
        if (c == '\'' || c == '"') {
          p2 = value.indexOf(c, 1);
        }
        i = p2;
        if (p2 >= 0) {
          i = value.indexOf('&', p2);
          int j = value.indexOf(';', p2);
          if (j >= 0 && (i < 0 || i > j)) {
            i = j;
            if (sbuf == null) {
              sbuf = new StringBuffer(spath);
              len = spath.length();
            }
            // value is always a suffix of spath, so offset j in value sits at len - value.length()
            // + j in spath. The ';' there becomes '&' in the copy, and the length stays the same,
            // so later offsets still line up.
            sbuf.setCharAt(len-value.length()+j, '&');
          }
        }
        ps.put(key, (p2 > 0) ? value.substring(1, p2) : (i > 0) ? value.substring(0, i) : value);
        if (i < 0) break;
      }
      if (sbuf != null) {
        spath = sbuf.toString();
        path = spath.substring(cgi.length());
      }

      // Only the first character counts. 1 or i use a key class (default IDSServerPublicKey), j
      // switches the path to ssl=j, k uses the shared static context, 0 means none, and anything
      // else is rejected.
      if ((query = getProp(ps, "ssl")) != null) switch (query.charAt(0)) {
      case '1':
      case 'i':
        context = makeContext(ps);
        query = getProp(ps, "keyClass");
        if (query == null) query = "IDSServerPublicKey";
        context.setKeyClass(query);
        break;
      case 'j':
        context = makeContext(ps);
        sslPath = sslPath.replace('1', 'j');
        break;
      case '0': break;
      case 'k':
        // The privilege is requested only when jdk == 1, and any failure is ignored.
        if (jdk == 1) try {
          PrivilegeManager.enablePrivilege("DatabaseAccess");
        } catch (Throwable e) {}
        context = SSLContext.getStaticContext();
        break;
      default: throw new SQLException("Unknown switch ssl="+query);
      }
      if (ssl = context != null) {
        // With SSL the first request carries only cgi plus "/conn?ssl=...". The full query,
        // including uid and pwd added by makeURL, is sent only after enableSSL, on the next pass
        // of the loop.
        spath = cgi+sslPath;
      }

      if ((query = getProp(ps, "bufSize")) != null) {
        i = Integer.parseInt(query);
        // Size is in KB, from 1 to 32; other values are ignored. bufSize is static, so it applies
        // to statements of every connection.
        if (0 < i && i <= 32) IDSStatement.bufSize = i * 1024;
      }

      if ((query = getProp(ps, "charSet")) != null) setCharacterEncoder(query);
      if ((query = getProp(ps, "rsc")) != null) rsc = Integer.parseInt(query);
      if ((query = getProp(ps, "mts")) != null && query.charAt(0) == '1') sid = -1;
      if ((query = getProp(ps, "http")) != null && query.charAt(0) == '1') {
        setSocketType(8);
      } else {
        // setProxy fills the inherited host and port fields, not the local host and port used
        // below.
        setProxy(ps);
        i = cgi.lastIndexOf('/');
        // A plain HTTP request is made first only when the last segment of cgi contains "idsa" or
        // "idsc". An idss-server header of the form host:port then redirects the connection there
        // with no cgi prefix.
        if (i < cgi.lastIndexOf("idsa") || i < cgi.lastIndexOf("idsc")) {
          URLConnection uc = new URL("http", host, port, spath).openConnection();
          uc.setAllowUserInteraction(true);
          uc.connect();
          String server = uc.getHeaderField("idss-server");
          if (server != null) {
            i = server.indexOf(':');
            port = Integer.parseInt(server.substring(i+1));
            host = server.substring(0, i);
            spath = ssl ? sslPath : path;
            cgi = "";
          }
        }
      }
      while (true) {
        if (onSSL()) {
          st = getSocketType();
        } else {
          st = newSocket(host, port, cgi);
          if (st == 8) spath = ssl ? sslPath : path;
          if (sock != null && (query = getProp(ps, "rto")) != null) {
            // rto is in seconds, e.g. 30 gives a 30000 ms read timeout.
            sock.setSoTimeout(Integer.parseInt(query) * 1000);
          }
        }
        // GET_CONN is 43 chars. The first 4 are "GET " and the other 39 start with the space
        // before HTTP/1.0, so the request reads "GET <spath> HTTP/1.0" with agent
        // "IDS-JDBC-Driver/4.1.4", ended by a blank line.
        send(GET_CONN, 0, 4); send(Socket.encode(spath));
        send(GET_CONN, 4, 39); send(version);
        send(Socket.TWO_CRLF, 0, 4);
        if (verify(202) == ssl) {
          throw NotIDSS;
        }
        while ((query = readLn()).length() != 0) {
          if (query.startsWith("Via:") && st != 8) {
            // connected directly to server through proxy
            // we'll send GET+conn instead of hidden data stream
            setSocketType(8);
          } else if (query.startsWith("Server:") && (i=query.indexOf("IDS-Server/")) >= 0) {
            int j = query.indexOf(' ', i);
            if (j < 0) j = query.length();
            // A lexicographic compare, so "4.1.4" passes; a major version of two or more digits,
            // such as "10.0", passes by its first dot. i+11 skips "IDS-Server/".
            if (query.substring(i+11, j).indexOf('.') > 1 || query.substring(i+11, j).compareTo(minimum) >= 0) {
              dbms = 1;
            }
          }
        }
        // A Via header changed the socket type, so this socket is dropped and the loop reconnects
        // with the new type. With SSL the same socket is upgraded and the full path is resent.
        // Otherwise the handshake is done.
        if (st != getSocketType()) {
          closeSocket();
        } else if (ssl) {
          enableSSL(context); spath = path; ssl = false;
        } else break;
      }

      if (dbms == 0) throw new SQLException("Requires IDS Server 4.0.1 or higher");
      if (sid == 0 || st == 8) cgi = "";
      // First int: the low byte is the dbms code and the bits above it go to bom. A non-zero bom
      // calls setCharacterEncoder again with null, after any charSet setting.
      i = readInt();
      dbms = (byte)i;
      bom = (short)(i >> 8);
      if (bom != 0) setCharacterEncoder(null);
      // Second int: the low 4 bits hold the isolation level and bit 0x1000 the read-only flag.
      i = readInt();
      tisol = (byte)(i & 15);
      readOnly = (i & 0x1000) != 0;
      catalog = readString();
      tid = readInt();
      open = true; autoCommit = true; return;
    } catch (Exception e) {
      closeSocket(); onException(e);
    }
  }

  /**
   * Add other properties to URL string.
   */
  protected String makeURL(String url, Properties props) {
    String prop;
    if (props != null) {
      if ((prop = props.getProperty("dsn")) != null) {
        // Property names map to URL keys: user becomes uid and password becomes pwd. dsn, uid and
        // pwd are quoted, and the constructor's parser ends a quoted value at its first matching
        // quote.
        url += "&dsn='"+prop+'\'';
      }
      if ((prop = props.getProperty("user")) != null) {
        url += "&uid='"+prop+'\'';
      }
      if ((prop = props.getProperty("password")) != null) {
        url += "&pwd='"+prop+'\'';
      }
      if ((prop = props.getProperty("dbtype")) != null) {
        url += "&dbtype="+prop;
      }
      if ((prop = props.getProperty("dbms")) != null) {
        url += "&dbms="+prop;
      }
      if ((prop = props.getProperty("share")) != null) {
        url += "&share="+prop;
      }
    }
    return url;
  }

  /**
   * Make SSLContext from Properties
   */
  protected SSLContext makeContext(Properties ps) throws IOException {
  String query;
  int i = 1;
  SSLContext context = null;
    while (ps != null) {
      // Suites are read as CipherSuite_1, CipherSuite_2, ... up to the first missing number. With
      // none, the default context is returned.
      query = ps.getProperty("CipherSuite_"+(i++));
      if (query == null) break;
      if (context == null) context = new SSLContext();
      context.addCipherSuite(query);
    }
    return (context != null) ? context : SSLContext.getDefaultContext();
  }

  /**
   * Set proxy parameters from Properties
   */
  protected void setProxy(Properties ps) {
  String prop;
    if (ps == null) return;
    if ((prop = getProp(ps, "proxy_host")) != null) {
      int i = prop.indexOf(':');
      if (i != -1) {
        host = prop.substring(0, i);
        port = Integer.parseInt(prop.substring(i+1));
      } else {
        host = prop; port = -1;
      }
      uid = getProp(ps, "proxy_uid");
      pwd = getProp(ps, "proxy_pwd");
      prop = getProp(ps, "proxy_type");
      // The type defaults to 7. With no port in proxy_host and no proxy_port, bit 4 selects 80,
      // else bit 1 or 2 selects 1080, else port stays -1.
      int st = (prop != null) ? Integer.parseInt(prop) : 7;
      setSocketType(st);
      if (port == -1) {
        prop = getProp(ps, "proxy_port");
        if (prop != null) {
          port = Integer.parseInt(prop);
        } else if ((st & 4) != 0) {
          port = 80;
        } else if ((st & 3) != 0) {
          port = 1080;
        }
      }
    }
  }

  /**
   * Get Property
   */
  static String getProp(Properties p, String s) {
  // An empty value counts as absent; p must not be null.
  String r = p.getProperty(s);
    return (r == null || r.length() == 0) ? null : r;
  }

//
// XA APIs
//
  public int xa(int flags, byte[][] param, int r) throws IOException, SQLException {
    // This is guarded by lock rather than this. Only flags below 7 read a reply, and flags 6 with
    // result 0 also replaces param[0] with the returned array. Higher flags return 0 unread.
    synchronized (lock) {
      request(POST|SQL|XA);
      sendArray(param[0]);
      sendInt(r);
      sendInt(flags);
      r = 0;
      if (flags < 7) {
        verify(200);
        r = readInt();
        if (r == 0 && flags == 6) {
          param[0] = readArray();
        }
      }
      return r;
    }
  }

//
// Interface java.sql.Connection
//

  /**
   * Creates a Statement object for sending SQL statements to the database.
   * The SQL statements have no parameters.
   *
   * @return                a new Statement object.
   */
  public Statement createStatement() throws SQLException {
    return new IDSStatement(this, 0, 0);
  }

  /**
   * Creates a PreparedStatement object for sending SQL statements to the database.
   * The SQL statements can take parameters.
   *
   * @param  query          SQL statement.
   * @return                a new PreparedStatement object.
   */
  public PreparedStatement prepareStatement(String query) throws SQLException {
    return new IDSPrepared(query, this, 0, 0);
  }

  /**
   * Creates a CallableStatement object for calling database stored procedures.
   *
   * @param  query          stored procedure call statement.
   * @return                a new CallableStatement object.
   */
  public CallableStatement prepareCall(String query) throws SQLException {
    return new IDSCallable(query, this, 0, 0);
  }

  /**
   * Translates the given SQL statement into SQL platform-specific syntax.
   * @param  query          the SQL statement to be translated.
   * @return                the platform specific syntax.
   */
  public String nativeSQL(String query) throws SQLException {
    try {
      synchronized (this) {
        request(POST|SQL|NAT); sendString(query);
        verify(200);
        return readString();
      }
    } catch (IOException e) {
      // If onException returns, the caller gets the query untranslated.
      onException(e);
      return query;
    }
  }

  /**
   * Sets the auto-commit mode on or off.  By default, the auto-commit is in on
   * mode.
   */
  public void setAutoCommit(boolean mode) throws SQLException {
    try {
      synchronized (this) {
        // The wire value is inverted: true is sent as 0, false as 1. The field changes only after
        // verify succeeds.
        request(POST|EXEC|TRANS); sendInt(mode?0:1);
        verify(0);
        autoCommit = mode;
      }
    } catch (IOException e) {
      onException(e);
    }
  }

  /**
   * Gets the current auto-commit state.
   *
   * @return                the current state of auto-commit mode.
   * @see                       setAutoCommit
   */
  public boolean getAutoCommit() throws SQLException {
    return autoCommit;
  }

  /**
   * Makes permanent all changes made in the current transaction.
   */
  public void commit() throws SQLException {
    try {
      synchronized (this) {
        request(POST|EXEC|COMMT);
        verify(0);
      }
    } catch (IOException e) {
      onException(e);
    }
  }

  /**
   * Undoes all changes made in the current transaction.
   */
  public void rollback() throws SQLException {
    try {
      synchronized (this) {
        request(POST|EXEC|ROLBK);
        verify(0);
      }
    } catch (IOException e) {
      onException(e);
    }
  }

  /**
   * Releases a IDSConnection object's database and JDBC resources immediately
   * instead of waiting for them to be automatically released.
   */
  public void close() throws SQLException {
  super.close();
  }

  /**
   * Has this IDSConnection object been closed?
   *
   * @return                true if the IDSConnection is closed, false if it is
   *                        still open.
   */
  public boolean isClosed() throws SQLException {
    return !open;
  }

  /**
   * Gets the metadata regarding all tables and procedures of this
   * Connection.
   *
   * @return                a DatabaseMetaData object.
   */
  public DatabaseMetaData getMetaData() throws SQLException {
     // Created on first use and reused after that.
     return (meta != null) ? meta : (meta = new IDSDBMetaData(this));
  }

  /**
   * Puts this connection in read-only mode as a hint to enable database
   * optimizations.
   * @param  readOnly       true enables read-only mode; false disables it.
   */
  public void setReadOnly(boolean readOnly) throws SQLException {
    try {
      synchronized (this) {
        // Same inverted encoding as setAutoCommit: true is sent as 0.
        request(POST|EXEC|WRITE); sendInt(readOnly?0:1);
        verify(0);
        this.readOnly = readOnly;
      }
    } catch (IOException e) {
      onException(e);
    }
  }

  /**
   * Tests to see if the IDSConnection is in read-only mode.
   * @return                true if the IDSConnection is read-only.
   */
  public boolean isReadOnly() throws SQLException {
    return readOnly;
  }

  /**
   * Sets a catalog name in order to select a subspace of this Connection's
   * database in which to work.
   * @see                       getCatalog
   */
  public void setCatalog(String catalog) throws SQLException {
    try {
      synchronized (this) {
        request(POST|SQL|CAT); sendString(catalog);
        verify(0);
        this.catalog = catalog;
      }
    } catch (IOException e) {
      onException(e);
    }
  }

  /**
   * Returns the IDSConnection's current catalog name.
   *
   * @return                the current catalog name or null.
   * @see                       setCatalog
   */
  public String getCatalog() throws SQLException {
    return catalog;
  }

  /**
   * Changes the transaction isolation level for this IDSConnection object.
   * @see                       getTransactionIsolation
   */
  public void setTransactionIsolation(int level) throws SQLException {
    try {
      synchronized (this) {
        request(POST|EXEC|TISOL); sendInt(level);
        verify(0);
        tisol = (byte)level;
      }
    } catch (IOException e) {
      onException(e);
    }
  }

  /**
   * Returns the IDSConnection object's current transaction isolation level.
   *
   * @return                the current TRANSACTION_* mode value.
   * @see                       setTransactionIsolation
   */
  public int getTransactionIsolation() throws SQLException {
    return tisol;
  }

  /**
   * The first warning reported by calls on this IDSConnection is returned.
   * Subsequent IDSConnection warnings will be chained to this SQLWarning.
   *
   * @return                the first SQLWarning or null.
   */
  public SQLWarning getWarnings() throws SQLException {
    return getError();
  }

  /**
   * Clears all warnings reported for this IDSConnection object.
   */
  public void clearWarnings() throws SQLException {
    getError();
  }

  /**
   * Creates a Statement object (that will generate ResultSet objects with the
   * given type and concurrency) for sending SQL statements to the database.
   * The SQL statements have no parameters.
   *
   * @return                a new Statement object.
   */
  public Statement createStatement(int rst, int rsc) throws SQLException {
    // Only the low 10 bits of rsc are passed on. The standard CONCUR values 1007 and 1008 fit and
    // pass unchanged.
    return new IDSStatement(this, rst, rsc & 0x3ff);
  }

  /**
   * Creates a PreparedStatement object for sending SQL statements to the database.
   * The SQL statements can take parameters.
   *
   * @param  query          SQL statement.
   * @return                a new PreparedStatement object.
   */
  public PreparedStatement prepareStatement(String query, int rst, int rsc) throws SQLException {
    return new IDSPrepared(query, this, rst, rsc & 0x3ff);
  }

  /**
   * Creates a CallableStatement object for calling database stored procedures.
   *
   * @param  query          stored procedure call statement.
   * @return                a new CallableStatement object.
   */
  public CallableStatement prepareCall(String query, int rst, int rsc) throws SQLException {
    return new IDSCallable(query, this, rst, rsc & 0x3ff);
  }

  /**
   * Returns the type map associated with this IDSConnection.  The default type
   * map is an empty java.util.HashMap.
   */
  public Map getTypeMap() throws SQLException {
    // A new empty map is returned on every call, so changes to it are not kept.
    return new HashMap();
  }

  /**
   * Setting a type map is not supported.
   */
  public void setTypeMap(Map map) throws SQLException {
    throw noSupport(0);
  }

  public NClob createNClob() throws SQLException {
    throw noSupport(0);
  }
  public SQLXML createSQLXML() throws SQLException {
    throw noSupport(0);
  }
  public boolean isValid(int timeout) throws SQLException {
    // timeout is ignored. An empty update is sent on a statement closed after it, and any
    // exception counts as invalid.
    if (isClosed()) {
        return false;
    }
    IDSStatement stmt = (IDSStatement)createStatement();
    try {
      stmt.executeUpdate("");
      stmt.close();
    } catch (Exception ex) {
      return false;
    }
    return true;
  }
  public void setClientInfo(String name, String value) throws SQLClientInfoException {
    throw clientInfoNoSupport();
  }
  public void setClientInfo(Properties properties) throws SQLClientInfoException {
    throw clientInfoNoSupport();
  }
  public String getClientInfo(String name) throws SQLException {
    throw noSupport(0);
  }
  public Properties getClientInfo() throws SQLException {
    throw noSupport(0);
  }
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return false;
  }
  public <T> T unwrap(Class<T> iface) throws SQLException {
    throw wrapperNoSupport();
  }

  public Blob createBlob() throws SQLException {
    throw noSupport(0);
  }
  public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
    throw noSupport(0);
  }
  public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
    throw noSupport(0);
  }
  public Clob createClob() throws SQLException {
    throw noSupport(0);
  }
  public void releaseSavepoint(Savepoint savepoint) throws SQLException {
    throw noSupport(0);
  }
  public void rollback(Savepoint savepoint) throws SQLException {
    throw noSupport(0);
  }
  public Savepoint setSavepoint(String name) throws SQLException {
    throw noSupport(0);
  }
  public Savepoint setSavepoint() throws SQLException {
    throw noSupport(0);
  }
  public int getHoldability() throws SQLException {
    throw noSupport(0);
  }
  public void setHoldability(int holdability) throws SQLException {
    throw noSupport(0);
  }
  public Statement createStatement(int resultSetType, int resultSetConcurrency,int resultSetHoldability) throws SQLException {
    throw noSupport(0);
  }
  public CallableStatement prepareCall(String sql,int resultSetType,int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    throw noSupport(0);
  }
  public PreparedStatement prepareStatement(String sql,int resultSetType,int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    throw noSupport(0);
  }
  public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
    throw noSupport(0);
  }
  public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
    throw noSupport(0);
  }
  public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
    throw noSupport(0);
  }

  public void abort(Executor executor) throws SQLException {
    close();
  }
  public void setNetworkTimeout(Executor executor,int milliseconds) throws SQLException {
    throw noSupport(0);
  }
  public int getNetworkTimeout() throws SQLException {
    throw noSupport(0);
  }

  public void setSchema(String schema) throws SQLException {
    throw noSupport(0);
  }
  public String getSchema() throws SQLException {
    throw noSupport(0);
  }
}

/*
 * Wraps one physical database connection as a pooled connection and hands out at most one live
 * logical handle over it at a time. The physical object, built by the data source constructor,
 * owns the event listener list, and getConnection builds a handle with the copy constructor. The
 * handle shares the physical connection, the list of open statements and the statement pool.
 * Statements created through a handle are recorded with their SQL text, and update, as observer of
 * statements and handle, moves prepared statements into a bounded pool that later prepare calls
 * reuse by SQL text. Closing a handle closes its statements and makes the physical object send
 * connectionClosed to its listeners, while closing the physical object closes the real connection.
 */
package ids.jdbc;

import ids.sql.IDSConnection;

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
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Executor;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

public class IDSPConnection implements PooledConnection, Observer, Connection
{
	/**
	 * Shared by the physical object and its handle; close sets it to null, which is exactly what
	 * isClosed reports.
	 */
	protected Connection		conn;
	/**
	 * True while an XA branch is active; then commit, rollback, savepoints and enabling
	 * auto-commit throw BadCall. A handle copies the value when it is created.
	 */
	protected boolean			inxa;

	/**
	 * On the physical object this is the current handle; on a handle it is the physical object it
	 * came from.
	 */
	protected IDSPConnection	shadow;
	/**
	 * Connection event listeners. Only the physical object has a list, and a null list is what
	 * marks an object as a handle.
	 */
	private Vector				list;
	private String				uid, pwd;
	/**
	 * stmts lists open statements, each prepared one followed by its SQL text; sPool holds
	 * statement and SQL text pairs for reuse. Both are shared with the handle and guarded by the
	 * stmts lock.
	 */
	private Vector				stmts, sPool;
	private int					xStmt;
	private ConnectionEvent		event;

	protected IDSPConnection(IDSCPDataSource cpds, String uid, String pwd) throws SQLException
	{
		conn = cpds.connect(uid, pwd);
		list = new Vector(4);
		this.uid = uid;
		this.pwd = pwd;
		event = new ConnectionEvent(this);

		stmts = new Vector(8);
		if (conn instanceof IDSConnection)
			((IDSConnection) conn).watcher = this;
		// xStmt counts pool elements, two per pair. Example: a maximum of 5 statements gives xStmt
		// 10, so up to 5 pairs; a maximum of 0 leaves sPool null and disables pooling.
		if ((xStmt = cpds.getMaxStatements() << 1) > 0)
			sPool = new Vector(16);
	}

	/**
	 * Handle constructor: shares the physical connection, its statement list and pool, and leaves
	 * list null.
	 */
	protected IDSPConnection(IDSPConnection other)
	{
		// The handle's shadow points back to the physical object, which the handle's close
		// notifies.
		conn = (shadow = other).conn;
		stmts = other.stmts;
		sPool = other.sPool;
		xStmt = other.xStmt;
		inxa = other.inxa;
	}

	protected void finalize() throws Throwable
	{
		// Closes a handle or the physical connection if the object is collected while open; close
		// does nothing once conn is null.
		close();
	}

	protected boolean qualify(String uid, String pwd)
	{
		// Null-safe match: user id and password must each be equal, or both null, for this
		// physical connection to serve the requested credentials.
		return (this.uid != null && this.uid.equals(uid) || this.uid == null && uid == null)
				&& (this.pwd != null && this.pwd.equals(pwd) || this.pwd == null && pwd == null);
	}

	private Statement setWatch(Statement stmt, String sql)
	{
		// Locking stmts keeps a statement and its SQL text adjacent even while update or find run
		// on another thread.
		synchronized (stmts)
		{
			stmts.addElement(stmt);
			// Plain statements are added without text, so update never pools them.
			if (sql != null)
				stmts.addElement(sql);
		}
		return stmt;
	}

	private Object find(String sql, boolean callable)
	{
		Object obj = null;
		int i = 0;
		if (xStmt > 0)
			synchronized (stmts)
			{
				// the pool holds statement / SQL text pairs
				for (i = 0; (i = sPool.indexOf(sql, i) - 1) >= 0; i += 2)
				{
					obj = sPool.elementAt(i);
					// Only the SQL text and the callable kind decide a match.
					if (callable == obj instanceof CallableStatement)
					{
						// Removing at i twice drops the statement and then its text, which has
						// shifted into slot i; the pair returns to the open list as setWatch would
						// record it.
						sPool.removeElementAt(i);
						sPool.removeElementAt(i);
						stmts.addElement(obj);
						stmts.addElement(sql);
						break;
					}
					// Clears the mismatch so null is returned if no later pair fits.
					obj = null;
				}
			}
		return obj;
	}

	/**
	 **************************************************************************************************************************************************
	 * Statement Observer
	 */

	public void update(Observable obj, Object arg)
	{
		// n selects the event to fire: 0 none, 1 connectionErrorOccurred, 2 connectionClosed.
		int i, n = 0;
		if (arg instanceof Statement)
			synchronized (stmts)
			{
				Object str = null;
				if ((i = stmts.indexOf(arg)) >= 0)
				{
					stmts.removeElementAt(i);
					// The element after the statement is its SQL text only if it is a String; a
					// plain statement is followed by another statement or nothing, leaving str
					// null.
					if (stmts.size() > i)
						if ((str = stmts.elementAt(i)) instanceof String)
							stmts.removeElementAt(i);
						else
							str = null;
				}
				// With pooling on and an Observable source, a prepared statement is pooled while
				// sPool has fewer than xStmt elements and this object is registered as its
				// observer again; a statement already pooled is only re-registered. Example: xStmt
				// 10 with 8 elements pooled admits one more pair and fills the pool.
				if (xStmt > 0 && obj != null)
					if (str != null && sPool.size() < xStmt)
					{
						sPool.addElement(arg);
						sPool.addElement(str);
						obj.addObserver(this);
					}
					else
						if (sPool.contains(arg))
							obj.addObserver(this);
			}
		else
			if (arg instanceof Exception)
				n = 1;
			else
				if (shadow == arg)
				{ // whacked by us
					// Only the physical object's current handle, passed by its close, yields
					// connectionClosed; clearing shadow keeps getConnection from closing that
					// handle again.
					n = 2;
					shadow = null; // prevent loop
				}
		// Listeners are notified newest first under the list lock, so add and remove calls on
		// other threads wait until the loop ends.
		if (n > 0)
			synchronized (list)
			{
				for (i = list.size(); i > 0;)
				{
					ConnectionEventListener ev = (ConnectionEventListener) list.elementAt(--i);
					if (n == 1)
						ev.connectionErrorOccurred(event);
					else
						ev.connectionClosed(event);
				}
			}
	}

	/**
	 **************************************************************************************************************************************************
	 * Pooled Connection
	 */

	public Connection getConnection() throws SQLException
	{
		synchronized (stmts)
		{
			// Only the physical object has a list; a handle returns null here.
			if (list != null)
			{
				// Any earlier handle is closed first, closing the shared statements and firing
				// connectionClosed, so at most one handle is live.
				if (shadow != null)
					shadow.close();
				return shadow = new IDSPConnection(this);
			}
		}
		return null;
	}

	public void close() throws SQLException
	{
		synchronized (stmts)
		{
			if (conn != null)
			{
				// A handle closes every statement in the shared list, newest first, ignoring
				// failures, then tells the physical object through update; the physical connection
				// stays open for the next handle.
				if (list == null)
				{
					for (int i = stmts.size(); i > 0;)
						try
						{
							Object obj = stmts.elementAt(--i);
							if (obj instanceof Statement)
								((Statement) obj).close();
						}
						catch (Throwable e)
						{ // eat it
						}
					// Clearing the list also drops the SQL text entries between the statements.
					stmts.removeAllElements();
					shadow.update(null, this);
					shadow = null;
				}
				else
					conn.close();
				conn = null;
			}
		}
	}

	/**
	 * A handle has no list and adds to the physical object's list, so listeners hear events
	 * whichever object they were added through.
	 */
	public void addConnectionEventListener(ConnectionEventListener connectionEventListener)
	{
		(list != null ? list : shadow.list).addElement(connectionEventListener);
	}

	public void removeConnectionEventListener(ConnectionEventListener connectionEventListener)
	{
		(list != null ? list : shadow.list).removeElement(connectionEventListener);
	}

	/**
	 **************************************************************************************************************************************************
	 * Connection
	 */

	private static SQLException	BadCall	= new SQLException("Bad method call");

	public void clearWarnings() throws SQLException
	{
		conn.clearWarnings();
	}

	public void commit() throws SQLException
	{
		// Inside an XA branch the transaction manager controls commit and rollback, so local
		// control is refused with the shared BadCall instance.
		if (inxa)
		throw BadCall;
		conn.commit();
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
	{
		// Plain statements are tracked so a handle's close closes them, but they carry no SQL text
		// and are never pooled.
		return setWatch(conn.createStatement(resultSetType, resultSetConcurrency), null);
	}

	public Statement createStatement() throws SQLException
	{
		return setWatch(conn.createStatement(), null);
	}

	public boolean getAutoCommit() throws SQLException
	{
		return conn.getAutoCommit();
	}

	public String getCatalog() throws SQLException
	{
		return conn.getCatalog();
	}

	public DatabaseMetaData getMetaData() throws SQLException
	{
		return conn.getMetaData();
	}

	public int getTransactionIsolation() throws SQLException
	{
		return conn.getTransactionIsolation();
	}

	public Map getTypeMap() throws SQLException
	{
		return conn.getTypeMap();
	}

	public SQLWarning getWarnings() throws SQLException
	{
		return conn.getWarnings();
	}

	public boolean isClosed() throws SQLException
	{
		// Tests only this object's link, so a closed handle reports closed while the physical
		// connection is still open.
		return conn == null;
	}

	public boolean isReadOnly() throws SQLException
	{
		return conn.isReadOnly();
	}

	public String nativeSQL(String sql) throws SQLException
	{
		return conn.nativeSQL(sql);
	}

	public CallableStatement prepareCall(String sql) throws SQLException
	{
		// A pooled callable statement with the same SQL text is reused; otherwise a new one is
		// prepared and recorded with its text so update can pool it.
		Object stmt = find(sql, true);
		if (stmt == null)
			stmt = setWatch(conn.prepareCall(sql), sql);
		return (CallableStatement) stmt;
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
	{
		Object stmt = find(sql, true);
		if (stmt == null)
			stmt = setWatch(conn.prepareCall(sql, resultSetType, resultSetConcurrency), sql);
		return (CallableStatement) stmt;
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException
	{
		Object stmt = find(sql, false);
		if (stmt == null)
			stmt = setWatch(conn.prepareStatement(sql), sql);
		return (PreparedStatement) stmt;
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
	{
		Object stmt = find(sql, false);
		if (stmt == null)
			stmt = setWatch(conn.prepareStatement(sql, resultSetType, resultSetConcurrency), sql);
		return (PreparedStatement) stmt;
	}

	public void rollback() throws SQLException
	{
		if (inxa)
		throw BadCall;
		conn.rollback();
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException
	{
		// Turning auto-commit off stays allowed in a branch; only turning it on is refused.
		if (inxa && autoCommit)
		throw BadCall;
		conn.setAutoCommit(autoCommit);
	}

	public void setCatalog(String catalog) throws SQLException
	{
		conn.setCatalog(catalog);
	}

	public void setReadOnly(boolean readOnly) throws SQLException
	{
		conn.setReadOnly(readOnly);
	}

	public void setTransactionIsolation(int level) throws SQLException
	{
		conn.setTransactionIsolation(level);
	}

	public void setTypeMap(Map map) throws SQLException
	{
		conn.setTypeMap(map);
	}

	public void setHoldability(int holdability) throws SQLException
	{
		conn.setHoldability(holdability);
	}

	public int getHoldability() throws SQLException
	{
		return conn.getHoldability();
	}

	public Savepoint setSavepoint() throws SQLException
	{
		// Savepoints belong to local transactions and are refused during an XA branch as well.
		if (inxa)
		throw BadCall;
		return conn.setSavepoint();
	}

	public Savepoint setSavepoint(String name) throws SQLException
	{
		if (inxa)
		throw BadCall;
		return conn.setSavepoint(name);
	}

	public void rollback(Savepoint savepoint) throws SQLException
	{
		if (inxa)
		throw BadCall;
		conn.rollback(savepoint);
	}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException
	{
		if (inxa)
		throw BadCall;
		conn.releaseSavepoint(savepoint);
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws SQLException
	{
		return setWatch(conn.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability), null);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException
	{
		// Holdability, like the other result set options, plays no part in the pool lookup.
		Object stmt = find(sql, false);
		if (stmt == null)
			stmt = setWatch(conn.prepareStatement(sql, resultSetType, resultSetConcurrency,
				resultSetHoldability), sql);
		return (PreparedStatement) stmt;
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException
	{
		Object stmt = find(sql, true);
		if (stmt == null)
			stmt = setWatch(conn.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability),
				sql);
		return (CallableStatement) stmt;
	}

	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException
	{
		Object stmt = find(sql, false);
		if (stmt == null)
			stmt = setWatch(conn.prepareStatement(sql, autoGeneratedKeys), sql);
		return (PreparedStatement) stmt;
	}

	public PreparedStatement prepareStatement(String sql, int columnIndexes[]) throws SQLException
	{
		Object stmt = find(sql, false);
		if (stmt == null)
			stmt = setWatch(conn.prepareStatement(sql, columnIndexes), sql);
		return (PreparedStatement) stmt;
	}

	public PreparedStatement prepareStatement(String sql, String columnNames[]) throws SQLException
	{
		Object stmt = find(sql, false);
		if (stmt == null)
			stmt = setWatch(conn.prepareStatement(sql, columnNames), sql);
		return (PreparedStatement) stmt;
	}

	public boolean isValid(int timeout) throws SQLException
	{
		return conn.isValid(timeout);
	}

	public void abort(Executor executor) throws SQLException
	{
		conn.abort(executor);
	}

	public Clob createClob() throws SQLException
	{
		return conn.createClob();
	}

	public Blob createBlob() throws SQLException
	{
		return conn.createBlob();
	}

	public NClob createNClob() throws SQLException
	{
		return conn.createNClob();
	}

	public SQLXML createSQLXML() throws SQLException
	{
		return conn.createSQLXML();
	}

	public Array createArrayOf(String typeName, Object[] elements) throws SQLException
	{
		return conn.createArrayOf(typeName, elements);
	}

	public Struct createStruct(String typeName, Object[] attributes) throws SQLException
	{
		return conn.createStruct(typeName, attributes);
	}

	public String getClientInfo(String name) throws SQLException
	{
		return conn.getClientInfo(name);
	}

	public Properties getClientInfo() throws SQLException
	{
		return conn.getClientInfo();
	}

	public void setSchema(String schema) throws SQLException
	{
		conn.setSchema(schema);
	}

	public String getSchema() throws SQLException
	{
		return conn.getSchema();
	}

	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
	{
		conn.setNetworkTimeout(executor, milliseconds);
	}

	public int getNetworkTimeout() throws SQLException
	{
		return conn.getNetworkTimeout();
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		return conn.isWrapperFor(iface);
	}

	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		return conn.unwrap(iface);
	}

	public void setClientInfo(String name, String value) throws SQLClientInfoException
	{
		conn.setClientInfo(name, value);
	}

	public void setClientInfo(Properties properties) throws SQLClientInfoException
	{
		conn.setClientInfo(properties);
	}

	/**
	 * Statement events have no path here: statements report to update instead.
	 */
	public void addStatementEventListener(StatementEventListener listener)
	{
	}

	public void removeStatementEventListener(StatementEventListener listener)
	{
	}
}

/*
 * Hands out pooled connections as IDSPConnection objects, each given this data source and an
 * optional user and password. The pooled connection calls back into connect to open its physical
 * IDSConnection on the URL held here. The URL must therefore be set before any physical connection
 * is opened, since connect passes the field as it stands. In this class, maxStatements,
 * loginTimeout and the log writer are only stored and returned.
 */
package ids.jdbc;

import ids.sql.IDSConnection;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 * Data source of pooled connections; a user sets the URL and, for a statement pool,
 * maxStatements.
 */
public class IDSCPDataSource implements ConnectionPoolDataSource
{
	private String			url;
	private int				maxStatements;
	private int				loginTimeout;
	private PrintWriter		logWriter;

	/**
	 * Opens the physical connection for a pooled one.
	 */
	protected Connection connect(String uid, String pwd) throws SQLException
	{
		Properties props = new Properties();
		// A null user or password is left out of the properties, because Properties, a Hashtable,
		// throws NullPointerException on a null value.
		if (uid != null)
			props.put("user", uid);
		if (pwd != null)
			props.put("password", pwd);
		return new IDSConnection(url, props);
	}

	public PooledConnection getPooledConnection() throws SQLException
	{
		return new IDSPConnection(this, null, null);
	}

	public PooledConnection getPooledConnection(String user, String password) throws SQLException
	{
		return new IDSPConnection(this, user, password);
	}

	public String getURL()
	{
		return url;
	}

	public void setURL(String url)
	{
		this.url = url;
	}

	public int getMaxStatements()
	{
		return maxStatements;
	}

	public void setMaxStatements(int maxStatements)
	{
		this.maxStatements = maxStatements;
	}

	public PrintWriter getLogWriter() throws SQLException
	{
		return logWriter;
	}

	public void setLogWriter(PrintWriter out) throws SQLException
	{
		logWriter = out;
	}

	public int getLoginTimeout() throws SQLException
	{
		return loginTimeout;
	}

	public void setLoginTimeout(int seconds) throws SQLException
	{
		loginTimeout = seconds;
	}

	/**
	 * No java.util.logging parent logger exists for this source, so every call throws.
	 */
	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}
}

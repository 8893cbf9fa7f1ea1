/*
 * Extends the pooled data source to hand out XA connections, IDSXConnection objects given this
 * source and an optional user and password, as its parent builds pooled ones.
 */
package ids.jdbc;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

public class IDSXADataSource extends IDSCPDataSource implements XADataSource
{
	public XAConnection getXAConnection() throws SQLException
	{
		return new IDSXConnection(this, null, null);
	}

	public XAConnection getXAConnection(String user, String password) throws SQLException
	{
		return new IDSXConnection(this, user, password);
	}
}

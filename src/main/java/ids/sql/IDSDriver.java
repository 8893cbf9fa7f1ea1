package ids.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The java.sql.Driver that DriverManager hands jdbc:ids:// URLs to.
 */
public class IDSDriver implements java.sql.Driver {

  static {
    try {
      // A registration failure is swallowed, leaving the class loaded but not registered.
      DriverManager.registerDriver(new IDSDriver());
    } catch (SQLException e) {}
  }

  /**
   * Returns null for a URL of another driver, as DriverManager expects.
   */
  public Connection connect(String url, Properties info) throws SQLException {
    return acceptsURL(url) ? new IDSConnection(url, info) : null;
  }

  public boolean acceptsURL(String url) throws SQLException {
    // A null URL is declined rather than throwing, so connect returns null for it.
    return url != null && url.startsWith("jdbc:ids://");
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion() {
    return 4;
  }

  public int getMinorVersion() {
    return 1;
  }

  public boolean jdbcCompliant() {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}

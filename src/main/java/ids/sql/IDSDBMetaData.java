package ids.sql;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 * The implementation of the JDBC DatabaseMetaData interface for the IDS driver.
 * 
 */
public class IDSDBMetaData implements DatabaseMetaData {

    /**
     * A reference to the parent connection object.
     */
    protected IDSConnection conn;

    /**
     * The supported capabilities.
     */
    protected int[] supp;

    /**
     * The supported size limits.
     */
    protected int[] limt;

    /**
     * Various string parameters.
     */
    protected String[] misc;

    // The indexes of the meta-queries
    private static final int cats = 0; // getCatalogs()
    private static final int schm = 1; // getSchemas()
    private static final int tabt = 2; // getTableTypes()
    private static final int type = 3; // getTypeInfo()
    private static final int brid = 4; // getBestRowIdentifier()
    private static final int colp = 5; // getColumnPrivileges()
    private static final int cols = 6; // getColumns()
    private static final int xref = 7; // getCrossReference()
    private static final int xprt = 8; // getExportedKeys()
    private static final int impt = 9; // GetImportedKeys()
    private static final int indx = 10; // getIndexInfo()
    private static final int pkey = 11; // getPrimaryKeys()
    private static final int pcol = 12; // getProcedureColumns()
    private static final int proc = 13; // getProcedures()
    private static final int tabp = 14; // getTablePrivileges()
    private static final int tabs = 15; // getTables()
    private static final int vcol = 16; // getVersionColumns()
    private static final int numf = 17; // getNumericFunctions()
    private static final int keyw = 18; // getSQLKeywords()
    private static final int strf = 19; // getStringFunctions()
    private static final int sysf = 20; // getSystemFunctions()
    private static final int timf = 21; // getTimeDateFunctions()
    /**
     * The ids 22 to 25 also give the request codes 118 to 121 (0x60 | 22 = 0x76 = 118, and so on),
     * which the constructor and supportsConvert send directly. _supp, _limt and _misc are also
     * used as indexes 22, 23 and 24 into limt.
     */
    private static final int _supp = 22; // supported Capabilities
    private static final int _limt = 23; // supported Size Limits
    private static final int _misc = 24; // supported String Information
    private static final int _conv = 25; // supported Convert Function
    /**
     * Every id must stay below 0x20. metaQuery builds its request code as 0x60 | id, so an id of
     * 0x20 would give 0x60 again and collide with cats.
     */
    private static final int udts = 26; // getUDTs()
    

    /**
     * Initialize the object and immediately fetch the three capability arrays
     * to be used by the subsequent capability/limit calls.
     * 
     * @param ids a reference to the parent connection
     * 
     * @exception SQLException
     */
    protected IDSDBMetaData(IDSConnection ids) throws SQLException {
        // Each of the three replies is read the same way: a count, then that many entries.
        int i;

        conn = ids;
        // The getters below read fixed positions: supp up to index 2, limt up to index 24 and misc
        // up to index 9. A reply with fewer entries makes those getters throw
        // ArrayIndexOutOfBoundsException.
        try {
            // Holding the connection's monitor keeps another thread's request from slipping in
            // between a request and its reply. It also keeps the three exchanges in this order.
            synchronized (conn) {
                conn.request(IDSSocket.META | _supp); // capabilities
                conn.verify(200);
                i = conn.readInt();
                // The array is sized by the count the server reports. A count of zero gives an
                // empty array, and every capability getter then fails on its first index.
                supp = new int[i];
                for (int j = 0; j < i; j++) {
                  supp[j] = conn.read(4);
                }

                conn.request(IDSSocket.META | _limt); // size limits
                conn.verify(200);
                i = conn.readInt();
                limt = new int[i];
                for (int j = 0; j < i; j++) {
                  limt[j] = conn.read(4);
                }

                conn.request(IDSSocket.META | _misc); // string information
                conn.verify(200);
                i = conn.readInt();
                misc = new String[i];
                for (int j = 0; j < i; j++) {
                  misc[j] = conn.readBStr();
                }
            }
        } catch (IOException ex) {
            // If onException returns instead of throwing, any array not yet read stays null. Later
            // getters then fail with NullPointerException.
            conn.onException(ex);
        }
    }

    /**
     * Examine and execute a meta-query with the corresponding arguments.
     * Formulate, execute and wrap into a ResultSet the IDS-specific request and
     * its corresponding response.
     * 
     * @param id one of the predefined meta-queries' identifiers
     * @param args meta-query's arguments, which provide selectors
     * @return a ResultSet wrapping the meta-query's result.
     */
    protected ResultSet metaQuery(int id, String args[]) throws SQLException {
        IDSResultSet dbc = null;
        // A new statement is created for every meta-query, and the returned ResultSet reads its
        // rows through it.
        IDSStatement stmt = new IDSStatement(conn, 0, 0);
        int i;

        // A null argument array is sent as zero arguments. getSchemas, getCatalogs, getTableTypes
        // and getTypeInfo rely on this.
        if (args == null) {
            i = 0;
        } else {
            i = args.length;
        }

        try {
            // The lock spans the request and the start of the reply, so the count, the arguments
            // and the reply header stay together on the wire.
            synchronized (stmt.lock) {
                // For example, getTables sends 0x60 | 15 = 0x6F and getUDTs sends 0x60 | 26 =
                // 0x7A.
                stmt.request(IDSSocket.META | id);
                // The argument count must go before the arguments. Each element is sent as given,
                // so a null catalog or pattern reaches sendString as null.
                stmt.sendInt(i); // number of arguments
                for (int j = 0; j < i; j++) {
                  stmt.sendString(args[j]);
                }
                stmt.verify(200);
                // The count read from the reply is stored on the statement before the ResultSet is
                // built around it.
                stmt.updateCount = stmt.readInt();
                dbc = new IDSResultSet(stmt);
                dbc.dbmq = true;
            }
        } catch (IOException ex) {
            stmt.onException(ex);
        }

        // This is null only when onException returned without throwing.
        return dbc;
    }

    /**
     * Fetch a string-valued meta-information.
     * 
     * Format an IDS-specific request for the meta-information query, execute
     * it, and transfer the response's data into a new string, which is
     * returned as the result.
     * 
     * @param id one of the predefined meta-queries' identifiers
     * @return a string storing the meta-information
     */
    protected String metaInfoStr(int id) throws SQLException {
        // Uses the connection's monitor rather than a new statement, because the reply is a single
        // string and no ResultSet is built.
        try {
            synchronized (conn) {
                // For example, getSQLKeywords sends 0x60 | 18 = 0x72.
                conn.request(IDSSocket.META | id);
                conn.verify(200);
                return conn.readBStr();
            }
        } catch (IOException ex) {
            conn.onException(ex);
        }
        // Reached only when onException returned without throwing, so callers may see null instead
        // of a list.
        return null;
    }

    /**
     * Constant {@code "1"}, used when passing flags in meta-queries.
     */
    protected static String ONE = "1";

    /**
     * Constant {@code "0"}, used when passing flags in meta-queries.
     */
    protected static String ZERO = "0";

    /**
     * All procedures are callable.
     */
    public boolean allProceduresAreCallable() throws SQLException {
        // Each boolean capability tests one bit of supp[0], supp[1] or supp[2]. The masks must
        // match the layout of the reply to request 118, and no bit is shared between two getters.
        return (supp[0] & 0x0001) != 0;
    }

    /**
     * All tables are selectable.
     */
    public boolean allTablesAreSelectable() throws SQLException {
        return (supp[0] & 0x0002) != 0;
    }

    /**
     * Return the URL of this database.
     */
    public String getURL() throws SQLException {
        return conn.url;
    }

    /**
     * Return the user name under which the driver is connected.
     */
    public String getUserName() throws SQLException {
        // Taken from the server's string information reply, not from the properties used to open
        // the connection.
        return misc[9];
    }

    /**
     * The database is in the READ ONLY mode.
     */
    public boolean isReadOnly() throws SQLException {
        return (supp[0] & 0x0200) != 0;
    }

    /**
     * NULL values are sorted high.
     */
    public boolean nullsAreSortedHigh() throws SQLException {
        return (supp[0] & 0x2000) != 0;
    }

    /**
     * NULL values are sorted low.
     */
    public boolean nullsAreSortedLow() throws SQLException {
        return (supp[0] & 0x4000) != 0;
    }

    /**
     * NULL values are sorted at the beginning regardless of the sort order.
     */
    public boolean nullsAreSortedAtStart() throws SQLException {
        return (supp[0] & 0x1000) != 0;
    }

    /**
     * NULL values are sorted at the end regardless of the sort order.
     */
    public boolean nullsAreSortedAtEnd() throws SQLException {
        return (supp[0] & 0x0800) != 0;
    }

    /**
     * Return the name of this database product.
     */
    public String getDatabaseProductName() throws SQLException {
        return misc[2];
    }

    /**
     * Return the version of this database product.
     */
    public String getDatabaseProductVersion() throws SQLException {
        return misc[3];
    }

    /**
     * Return the name of this driver.
     */
    public String getDriverName() throws SQLException {
        return "IDS JDBC Driver";
    }

    /**
     * Return the version of this driver.
     */
    public String getDriverVersion() throws SQLException {
        // Must agree with getDriverMajorVersion and getDriverMinorVersion, which return 4 and 1.
        return IDSSocket.version;
    }

    /**
     * Return the major version of this driver.
     */
    public int getDriverMajorVersion() {
        return 4;
    }

    /**
     * Return the minor version of this driver.
     */
    public int getDriverMinorVersion() {
        return 1;
    }

    /**
     * Database stores its tables in local files.
     */
    public boolean usesLocalFiles() throws SQLException {
        return (supp[2] & 0x0400) != 0;
    }

    /**
     * Database uses a separate local file for each of its tables.
     */
    public boolean usesLocalFilePerTable() throws SQLException {
        return (supp[2] & 0x0200) != 0;
    }

    /**
     * Unquoted identifiers are case-sensitive.
     */
    public boolean supportsMixedCaseIdentifiers() throws SQLException {
        return (supp[0] & 0x40000) != 0;
    }

    /**
     * All keywords are stored in upper case.
     */
    public boolean storesUpperCaseIdentifiers() throws SQLException {
        return (supp[0] & 0x20000) != 0;
    }

    /**
     * All keywords are stored in lower case.
     */
    public boolean storesLowerCaseIdentifiers() throws SQLException {
        return (supp[0] & 0x8000) != 0;
    }

    /**
     * All keywords are stored in mixed case.
     */

    public boolean storesMixedCaseIdentifiers() throws SQLException {
        return (supp[0] & 0x10000) != 0;
    }

    /**
     * Quoted identifiers are case-sensitive.
     */

    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
        return (supp[0] & 0x400000) != 0;
    }

    /**
     * All quoted keywords are stored in upper case.
     */

    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
        return (supp[0] & 0x200000) != 0;
    }

    /**
     * All quoted keywords are stored in lower case.
     */

    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
        return (supp[0] & 0x80000) != 0;
    }

    /**
     * All quoted keywords are stored in mixed case.
     */

    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
        return (supp[0] & 0x100000) != 0;
    }


    /**
     * Keyword quoting character(s).
     */

    public String getIdentifierQuoteString() throws SQLException {
        return misc[5];
    }

    /**
     * Comma-separated list of non-standard SQL keywords supported.
     */

    public String getSQLKeywords() throws SQLException {
        return metaInfoStr(keyw);
    }

    /**
     * Comma-separated list of the math functions available.
     */

    public String getNumericFunctions() throws SQLException {
        return metaInfoStr(numf);
    }

    /**
     * Comma-separated list of the string functions available.
     */

    public String getStringFunctions() throws SQLException {
        return metaInfoStr(strf);
    }

    /**
     * Comma-separated list of the system functions available.
     */

    public String getSystemFunctions() throws SQLException {
        return metaInfoStr(sysf);
    }

    /**
     * Comma-separated list of the time and date functions available.
     */

    public String getTimeDateFunctions() throws SQLException {
        return metaInfoStr(timf);
    }

    /**
     * The character used to escape the wildcard characters in search patterns.
     */

    public String getSearchStringEscape() throws SQLException {
        return misc[8];
    }

    /**
     * Extra characters in addition to those used for Java identifiers and
     * quoted keywords that may appear in column names.
     */

    public String getExtraNameCharacters() throws SQLException {
        return misc[4];
    }

    /**
     * ALTER TABLE statement may contain ADD COLUMN clause.
     */
    public boolean supportsAlterTableWithAddColumn() throws SQLException {
        return (supp[0] & 0x800000) != 0;
    }

    /**
     * ALTER TABLE statement may contain DROP COLUMN clause.
     */

    public boolean supportsAlterTableWithDropColumn() throws SQLException {
        return (supp[0] & 0x1000000) != 0;
    }

    /**
     * Table column aliases are supported.
     */

    public boolean supportsColumnAliasing() throws SQLException {
        return (supp[1] & 0x0002) != 0;
    }

    /**
     * Concatenating a known Null with a known non-Null value yields Null.
     */

    public boolean nullPlusNonNullIsNull() throws SQLException {
        return (supp[0] & 0x0400) != 0;
    }

    /**
     * CONVERT function is supported in general.
     */

    public boolean supportsConvert() throws SQLException {
        return (supp[1] & 0x0004) != 0;
    }

    /**
     * CONVERT function is supported between the given types.
     * 
     * Send a conversion query with the types as the arguments and
     * determine if support has been indicated by the response.
     * 
     * @param t1 the SQL type code of the first type
     * @param t2 the SQL type code of the second type
     */
    public boolean supportsConvert(int t1, int t2) throws SQLException {
        // The type pair is asked for on every call and is not cached in the capability arrays.
        try {
            synchronized (conn) {
                conn.request(IDSSocket.META | _conv);
                conn.sendInt(t1);
                conn.sendInt(t2);
                // Support is reported only when verify(404) returns true. Any other outcome,
                // including an IOException passed to onException, yields false.
                if (conn.verify(404)) {
                  return true;
                }
            }
        } catch (IOException ex) {
            conn.onException(ex);
        }
        return false;
    }

    /**
     * Table correlation names are supported.
     */

    public boolean supportsTableCorrelationNames() throws SQLException {
        return (supp[1] & 0x1000) != 0;

    }

    /**
     * Table correlation names are restricted to be different from the names of
     * the tables.
     */

    public boolean supportsDifferentTableCorrelationNames() throws SQLException {
        return (supp[1] & 0x0800) != 0;
    }

    /**
     * Expressions in ORDER BY are supported.
     */

    public boolean supportsExpressionsInOrderBy() throws SQLException {
        return (supp[1] & 0x2000) != 0;
    }

    /**
     * ORDER BY queries' columns need not be in the SELECT list.
     */

    public boolean supportsOrderByUnrelated() throws SQLException {
        return (supp[1] & 0x10000000) != 0;

    }

    /**
     * GROUP BY is supported.
     */

    public boolean supportsGroupBy() throws SQLException {
        return (supp[1] & 0x10000) != 0;
    }

    /**
     * GROUP BY queries' columns need not be in the SELECT list.
     */
    public boolean supportsGroupByUnrelated() throws SQLException {
        return (supp[1] & 0x40000) != 0;
    }

    /**
     * GROUP BY may use columns not in the SELECT list, provided it contains
     * all the columns of the SELECT list.
     */
    public boolean supportsGroupByBeyondSelect() throws SQLException {
        return (supp[1] & 0x20000) != 0;
    }

    /**
     * LIKE escape clause is supported.
     */
    public boolean supportsLikeEscapeClause() throws SQLException {
        return (supp[1] & 0x100000) != 0;

    }

    /**
     * Multiple ResultSets from a single execute() call are supported.
     */

    public boolean supportsMultipleResultSets() throws SQLException {
        return (supp[1] & 0x200000) != 0;
    }

    /**
     * Multiple transactions may be open at once on different connections.
     */

    public boolean supportsMultipleTransactions() throws SQLException {
        return (supp[1] & 0x400000) != 0;
    }

    /**
     * Columns may be defined as non-nullable.
     */

    public boolean supportsNonNullableColumns() throws SQLException {
        return (supp[1] & 0x800000) != 0;

    }

    /**
     * The ODBC Minimum SQL grammar is supported.
     */

    public boolean supportsMinimumSQLGrammar() throws SQLException {
        return (supp[1] & 0x0020) != 0;
    }

    /**
     * The ODBC Core SQL grammar is supported.
     */

    public boolean supportsCoreSQLGrammar() throws SQLException {
        return (supp[1] & 0x0008) != 0;

    }

    /**
     * The ODBC Extended SQL grammar is supported.
     */

    public boolean supportsExtendedSQLGrammar() throws SQLException {
        return (supp[1] & 0x0010) != 0;
    }

    /**
     * The ANSI92 entry level SQL grammar is supported.
     */

    public boolean supportsANSI92EntryLevelSQL() throws SQLException {
        return true;
    }

    /**
     * The ANSI92 intermediate SQL grammar is supported.
     */

    public boolean supportsANSI92IntermediateSQL() throws SQLException {
        return false;

    }

    /**
     * The ANSI92 full SQL grammar is supported.
     */

    public boolean supportsANSI92FullSQL() throws SQLException {
        return false;
    }

    /**
     * The SQL Integrity Enhancement Facility (referential integrity) is
     * supported.
     */

    public boolean supportsIntegrityEnhancementFacility() throws SQLException {
        return (supp[1] & 0x80000) != 0;
    }

    /**
     * Some form of outer joins is supported.
     */

    public boolean supportsOuterJoins() throws SQLException {
        return (supp[1] & 0x20000000) != 0;
    }

    /**
     * Full nested outer joins are supported.
     */
    public boolean supportsFullOuterJoins() throws SQLException {
        return (supp[1] & 0x4000) != 0;
    }

    /**
     * Limited outer joins are supported.
     */

    public boolean supportsLimitedOuterJoins() throws SQLException {
        return (supp[1] & 0x8000) != 0;
    }

    /**
     * Return the name for "schema" in this database.
     */

    public String getSchemaTerm() throws SQLException {
        return misc[7];
    }


    /**
     * Return the name for "procedure" in this database.
     */

    public String getProcedureTerm() throws SQLException {
        return misc[6];

    }

    /**
     * Return the name for "catalog" in this database.
     */

    public String getCatalogTerm() throws SQLException {
        return misc[1];
    }

    /**
     * A catalog identifier appears at the start of the fully-qualified table
     * name.
     */

    public boolean isCatalogAtStart() throws SQLException {
        return (supp[0] & 0x0100) != 0;
    }

    /**
     * Catalog-to-table name separator
     */

    public String getCatalogSeparator() throws SQLException {
        return misc[0];
    }

    /**
     * Database schema names may be used in data manipulation statements.
     */

    public boolean supportsSchemasInDataManipulation() throws SQLException {
        return (supp[2] & 0x0002) != 0;
    }

    /**
     * Database schema names may be used in procedure calls.
     */

    public boolean supportsSchemasInProcedureCalls() throws SQLException {
        return (supp[2] & 0x0010) != 0;
    }

    /**
     * Database schema names may be used in table definitions.
     */

    public boolean supportsSchemasInTableDefinitions() throws SQLException {
        return (supp[2] & 0x0020) != 0;
    }

    /**
     * Database schema names may be used in index definitions.
     */

    public boolean supportsSchemasInIndexDefinitions() throws SQLException {
        return (supp[2] & 0x0004) != 0;

    }

    /**
     * Database schema names may be used in privilege definitions.
     */

    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
        return (supp[2] & 0x0008) != 0;
    }

    /**
     * Database catalog names may be used in data manipulation statements.
     */

    public boolean supportsCatalogsInDataManipulation() throws SQLException {
        return (supp[0] & 0x10000000) != 0;
    }

    /**
     * Database catalog names may be used in procedure calls.
     */

    public boolean supportsCatalogsInProcedureCalls() throws SQLException {
        // 0x80000000 is the int sign bit, so the literal is negative. The bitwise test still
        // isolates that single bit.
        return (supp[0] & 0x80000000) != 0;

    }

    /**
     * Database catalog names may be used in table definitions.
     */

    public boolean supportsCatalogsInTableDefinitions() throws SQLException {
        return (supp[1] & 0x0001) != 0;
    }

    /**
     * Database catalog names may be used in index definitions.
     */

    public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
        return (supp[0] & 0x20000000) != 0;
    }

    /**
     * Database catalog names may be used in privilege definitions.
     */

    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
        return (supp[0] & 0x40000000) != 0;
    }

    /**
     * Positioned DELETE statements are supported.
     */

    public boolean supportsPositionedDelete() throws SQLException {
        return (supp[1] & 0x40000000) != 0;

    }

    /**
     * Positioned UPDATE statements are supported.
     */

    public boolean supportsPositionedUpdate() throws SQLException {
        // 0x80000000 is the sign bit here too; the & and != 0 test works regardless of sign.
        return (supp[1] & 0x80000000) != 0;

    }

    /**
     * SELECT FOR UPDATE statement is supported.
     */

    public boolean supportsSelectForUpdate() throws SQLException {
        return (supp[2] & 0x0001) != 0;

    }

    /**
     * Stored procedure calls with the statement escape syntax are supported.
     */

    public boolean supportsStoredProcedures() throws SQLException {
        return (supp[2] & 0x0040) != 0;

    }

    /**
     * Subqueries in comparison expressions are supported.
     */

    public boolean supportsSubqueriesInComparisons() throws SQLException {
        return (supp[1] & 0x0080) != 0;

    }

    /**
     * Subqueries in EXISTS expressions are supported.
     */

    public boolean supportsSubqueriesInExists() throws SQLException {
        return (supp[1] & 0x0100) != 0;

    }

    /**
     * Subqueries in IN expressions are supported.
     */

    public boolean supportsSubqueriesInIns() throws SQLException {
        return (supp[1] & 0x0200) != 0;

    }

    /**
     * Subqueries in quantified expressions are supported.
     */

    public boolean supportsSubqueriesInQuantifieds() throws SQLException {
        return (supp[1] & 0x0400) != 0;

    }

    /**
     * Correlated subqueries are supported.
     */

    public boolean supportsCorrelatedSubqueries() throws SQLException {
        return (supp[1] & 0x0040) != 0;

    }

    /**
     * The SQL UNION operator is supported.
     */

    public boolean supportsUnion() throws SQLException {
        return (supp[2] & 0x0080) != 0;

    }

    /**
     * The SQL UNION ALL operator is supported.
     */

    public boolean supportsUnionAll() throws SQLException {
        return (supp[2] & 0x0100) != 0;

    }

    /**
     * Cursors can remain open across explicit commits.
     */

    public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
        return (supp[1] & 0x1000000) != 0;

    }

    /**
     * Cursors can remain open across explicit rollbacks.
     */

    public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
        return (supp[1] & 0x4000000) != 0;

    }

    /**
     * Statements can remain open across explicit commits.
     */

    public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
        return (supp[1] & 0x2000000) != 0;

    }

    /**
     * Statements can remain open across explicit rollbacks.
     */

    public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
        return (supp[1] & 0x8000000) != 0;
    }

    /**
     * The maximum allowed length of a binary literal.
     */

    public int getMaxBinaryLiteralLength() throws SQLException {
        return limt[2];

    }

    /**
     * The maximum allowed length of a character literal.
     */

    public int getMaxCharLiteralLength() throws SQLException {
        return limt[4];

    }

    /**
     * The maximum allowed length of a column name.
     */

    public int getMaxColumnNameLength() throws SQLException {
        return limt[5];
    }

    /**
     * The maximum allowed number of columns in a GROUP BY clause.
     */
    public int getMaxColumnsInGroupBy() throws SQLException {
        return limt[6];
    }

    /**
     * The maximum allowed number of columns in an index.
     */

    public int getMaxColumnsInIndex() throws SQLException {
        return limt[7];
    }

    /**
     * The maximum allowed number of columns in an ORDER BY clause.
     */

    public int getMaxColumnsInOrderBy() throws SQLException {
        return limt[8];
    }

    /**
     * The maximum allowed number of columns in a SELECT clause.
     */

    public int getMaxColumnsInSelect() throws SQLException {
        return limt[9];
    }

    /**
     * The maximum allowed number of columns in a table.
     */

    public int getMaxColumnsInTable() throws SQLException {
        return limt[10];
    }

    /**
     * Maximum number of concurrent connections.
     */

    public int getMaxConnections() throws SQLException {
        return limt[11];
    }

    /**
     * The maximum allowed length of a cursor name.
     */

    public int getMaxCursorNameLength() throws SQLException {
        return limt[12];

    }

    /**
     * The maximum allowed length of an index including all columns.
     */

    public int getMaxIndexLength() throws SQLException {
        return limt[13];
    }

    /**
     * The maximum allowed length of a schema name.
     */

    public int getMaxSchemaNameLength() throws SQLException {
        return limt[16];
    }

    /**
     * The maximum allowed length of a stored procedure name.
     */

    public int getMaxProcedureNameLength() throws SQLException {
        return limt[14];
    }

    /**
     * The maximum allowed length of a catalog name.
     */

    public int getMaxCatalogNameLength() throws SQLException {
        return limt[3];

    }

    /**
     * The maximum allowed size in bytes of a single row.
     */

    public int getMaxRowSize() throws SQLException {
        return limt[15];

    }

    /**
     * The maximum row size includes BLOB values.
     */

    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
        return (supp[0] & 0x0080) != 0;

    }

    /**
     * The maximum allowed length of an SQL statement.
     */

    public int getMaxStatementLength() throws SQLException {
        return limt[17];

    }

    /**
     * The maximum number of concurrently open statements.
     */

    public int getMaxStatements() throws SQLException {
        return limt[18];
    }

    /**
     * The maximum allowed length of a table name.
     */

    public int getMaxTableNameLength() throws SQLException {
        return limt[19];
    }

    /**
     * The maximum allowed number of tables in a SELECT.
     */

    public int getMaxTablesInSelect() throws SQLException {
        return limt[20];
    }

    /**
     * The maximum allowed length of a user name.
     */

    public int getMaxUserNameLength() throws SQLException {
        return limt[21];
    }

    /**
     * The default transaction isolation level.
     */

    public int getDefaultTransactionIsolation() throws SQLException {
        // This is returned as the server sent it, so it must already be one of the
        // Connection.TRANSACTION_* codes.
        return limt[1];
    }

    /**
     * Transactions are supported.
     */

    public boolean supportsTransactions() throws SQLException {
        return (supp[0] & 0x0040) != 0;
    }

    /**
     * The specified transaction isolation level is supported.
     */

    public boolean supportsTransactionIsolationLevel(int level)
            throws SQLException {

        // limt[0] is a bit set of isolation levels. The JDBC levels 1, 2, 4 and 8 are single bits,
        // so for example limt[0] = 0x0A accepts READ_COMMITTED (2) and SERIALIZABLE (8).
        // TRANSACTION_NONE is 0, so it always gives false.
        return (limt[0] & level) != 0;
    }

    /**
     * Data definition and data manipulation statements in a transaction are
     * supported.
     */

    public boolean supportsDataDefinitionAndDataManipulationTransactions()
            throws SQLException {

        return (supp[0] & 0x0010) != 0;
    }

    /**
     * Only data manipulation statements in a transaction are supported.
     */

    public boolean supportsDataManipulationTransactionsOnly()
            throws SQLException {

        return (supp[0] & 0x0020) != 0;
    }

    /**
     * Data definition statements in a transaction cause the commit.
     */

    public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
        return (supp[0] & 0x0004) != 0;
    }

    /**
     * Data definition statements in a transaction are ignored.
     */

    public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
        return (supp[0] & 0x0008) != 0;
    }

    /**
     * Get a description of the stored procedures available in the given catalog.
     */

    public ResultSet getProcedures(String catalog, String schemaPattern,
            String procedureNamePattern) throws SQLException {

        return metaQuery(proc,
                         new String[] { catalog,
                                        schemaPattern,
                                        procedureNamePattern});

    }

    /**
     * Get a description of the columns of the stored procedures available in
     * the given catalog.
     */

    public ResultSet getProcedureColumns(String catalog, String schemaPattern,
            String procedureNamePattern, String columnNamePattern)
            throws SQLException {

        return metaQuery(pcol,
                         new String[] { catalog,
                                        schemaPattern,
                                        procedureNamePattern,
                                        columnNamePattern});

    }

    /**
     * Get a description of the tables available in the given catalog.
     */

    public ResultSet getTables(String catalog, String schemaPattern,
            String tableNamePattern, String[] types) throws SQLException {

        // A null types array stays null and is sent as a null argument.
        String tt = null;

        // An empty array produces the empty string, which differs from null.
        if (types != null) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < types.length; i++) {
                // Each type is wrapped in single quotes and joined with commas. For example,
                // {"TABLE", "VIEW"} becomes 'TABLE','VIEW'. The quotes are added as is, with no
                // escaping of the contents.
                sb.append((i > 0) ? ",'" : "'").append(types[i]).append('\'');
            }
            tt = sb.toString();
        }

        return metaQuery(tabs,
                         new String[] { catalog,
                                        schemaPattern,
                                        tableNamePattern,
                                        tt});

    }

    /**
     * Get the schema names available in this database.
     */
    public ResultSet getSchemas() throws SQLException {
        return metaQuery(schm, null);
    }

    /**
     * Get the catalog names available in this database.
     */

    public ResultSet getCatalogs() throws SQLException {
        return metaQuery(cats, null);
    }

    /**
     * Get the list of table types available in this database.
     */

    public ResultSet getTableTypes() throws SQLException {
        return metaQuery(tabt, null);
    }

    /**
     * Get a description of table columns in a catalog.
     */

    public ResultSet getColumns(String catalog, String schemaPattern,
            String tableNamePattern, String columnNamePattern)
            throws SQLException {

        return metaQuery(cols,
                         new String[] { catalog,
                                        schemaPattern,
                                        tableNamePattern,
                                        columnNamePattern});

    }

    /**
     * Get a description of the access rights for table columns.
     */

    public ResultSet getColumnPrivileges(String catalog, String schema,
            String table, String columnNamePattern) throws SQLException {

        return metaQuery(colp,
                         new String[] { catalog,
                                        schema,
                                        table,
                                        columnNamePattern});

    }

    /**
     * Get a description of the access rights for each table available in a
     * catalog.
     */

    public ResultSet getTablePrivileges(String catalog, String schemaPattern,
            String tableNamePattern) throws SQLException {

        return metaQuery(tabp,
                         new String[] { catalog,
                                        schemaPattern,
                                        tableNamePattern});

    }

    /**
     * Get a description of a table's optimal set of columns that uniquely
     * identifies a row.
     */

    public ResultSet getBestRowIdentifier(String catalog, String schema,
            String table, int scope, boolean nullable) throws SQLException {

        // The scope is sent as its decimal text. The nullable flag is sent as "1" or "0" through
        // ONE and ZERO.
        return metaQuery(brid,
                         new String[] { catalog,
                                        schema,
                                        table,
                                        String.valueOf(scope),
                                        (nullable ? ONE : ZERO)});

    }

    /**
     * Get a description of a table's columns that are automatically updated
     * when any value in the row is updated.
     */

    public ResultSet getVersionColumns(String catalog, String schema,
            String table) throws SQLException {

        return metaQuery(vcol,
                         new String[] { catalog,
                                        schema,
                                        table});

    }

    /**
     * Get a description of a table's primary key columns.
     */

    public ResultSet getPrimaryKeys(String catalog, String schema, String table)
            throws SQLException {

        return metaQuery(pkey,
                         new String[] { catalog,
                                        schema,
                                        table});

    }

    /**
     * Get a description of the primary key columns that are referenced by a
     * table's foreign key columns (the primary keys imported by a table).
     */

    public ResultSet getImportedKeys(String catalog, String schema, String table)
            throws SQLException {

        return metaQuery(impt,
                         new String[] {catalog,
                                       schema,
                                       table});

    }

    /**
     * Get a description of the foreign key columns that reference a table's
     * primary key columns (the foreign keys exported by a table).
     */

    public ResultSet getExportedKeys(String catalog, String schema, String table)
            throws SQLException {

        return metaQuery(xprt,
                         new String[] { catalog,
                                        schema,
                                        table});

    }

    /**
     * Get a description of the foreign key columns in the foreign key table
     * that reference the primary key columns of the primary key table.
     */

    public ResultSet getCrossReference( String parentCatalog,
                                        String parentSchema,
                                        String parentTable,
                                        String foreignCatalog,
                                        String foreignSchema,
                                        String foreignTable)
            throws SQLException {

        // The order must stay parent then foreign, each as catalog, schema and table, because the
        // arguments are positional.
        return metaQuery(xref,
                         new String[] {  parentCatalog,
                                         parentSchema,
                                         parentTable,
                                         foreignCatalog,
                                         foreignSchema,
                                         foreignTable});

    }

    /**
     * Get a description of all the standard SQL types supported by this
     * database.
     */

    public ResultSet getTypeInfo() throws SQLException {
        return metaQuery(type, null);
    }

    /**
     * Get a description of a table's indices and statistics.
     */

    public ResultSet getIndexInfo(String catalog, String schema, String table,
            boolean unique, boolean approximate) throws SQLException {

        // The two booleans are sent as "1" or "0" in this order: unique, then approximate.
        return metaQuery(indx,
                         new String[] {  catalog,
                                         schema,
                                         table,
                                         unique ? ONE : ZERO,
                                         approximate ? ONE : ZERO});

    }

    /**
     * Does the database support the given result set type?
     */

    public boolean supportsResultSetType(int type) throws SQLException {
        int flag;

        // The record read is limt[22], the same entry that othersUpdatesAreVisible reaches as
        // limt[_supp].
        switch(type) {
        case ResultSet.TYPE_FORWARD_ONLY:
            flag = 0x0001; // FORWARD_ONLY
            break;

        case ResultSet.TYPE_SCROLL_SENSITIVE:
            // A scroll-sensitive type counts as supported if any one of these three bits is set.
            flag = 0x0008 | 0x0004 | 0x0002;
            break;

        case ResultSet.TYPE_SCROLL_INSENSITIVE:
            flag = 0x0010; // INSENSITIVE
            break;

        // An unknown type gives a mask of 0, so the result is always false.
        default:
            flag = 0;
        }

        return (limt[22] & flag) != 0;

    }

    /**
     * Check if a support option is present for a particular result set type.
     * 
     * @param limtNo index of the limitation record
     * @param type resultSet type 
     * @param flag is a single-bit mask to check for
     */
    private boolean getRSOption(int limtNo, int type, int flag) {

        // The JDBC codes are 1003, 1004 and 1005. Subtracting 1002 maps them as follows:
        // forward-only to 1, scroll-insensitive to 2, scroll-sensitive to 3.
        int n = type - (ResultSet.TYPE_FORWARD_ONLY - 1);
        // Any other type code has no nibble, so it is reported as unsupported.
        if (n < 1 || n > 3) {
            return false;
        }

        int bits;

        // A value held within the low nibble applies to every result set type.
        if (((bits = limt[limtNo]) & ~0x0F) != 0) {
            // In the per-type layout, type n uses bits 4n to 4n+3. For example, with 0x0321,
            // forward-only gets (0x0321 >> 4) & 0xF = 2, insensitive gets 3 and sensitive gets 0.
            // The low nibble is then ignored.
            bits = (bits >> (n * 4)) & 0x0F;
        }
        // The flag may hold several bits, and any one of them being set is enough.
        return (bits & flag) != 0;
    }

    /**
     * Does the database support the given concurrency for the given result set type?
     */

    public boolean supportsResultSetConcurrency(int type, int concurrency)
            throws SQLException {

        int flag;

        switch(concurrency) {
        case ResultSet.CONCUR_READ_ONLY:
            flag = 0x0001; // READ_ONLY
            break;

        case ResultSet.CONCUR_UPDATABLE:
            // An updatable concurrency passes if the selected nibble allows any one of update,
            // delete or insert.
            flag = 0x0008 | 0x0004 | 0x0002; // UPDATE | DELETE | INSERT
            break;

        default:
            flag = 0;
        }

        // _limt is used here as index 23 into limt, not as a request id.
        return getRSOption(_limt, type, flag);
    }

    /**
     * Are updates made by the statement visible to itself?
     */

    public boolean ownUpdatesAreVisible(int type) throws SQLException {
        // _misc is used here as index 24 into limt, so these three checks read the same record
        // with different single-bit flags.
        return getRSOption(_misc, type, 0x0004); // UPDATE
    }

    /**
     * Are deletes made by the statement visible to itself?
     */

    public boolean ownDeletesAreVisible(int type) throws SQLException {
        return getRSOption(_misc, type, 0x0002); // DELETE
    }

    /**
     * Are inserts made by the statement visible to itself?
     */

    public boolean ownInsertsAreVisible(int type) throws SQLException {
        return getRSOption(_misc, type, 0x0001); // INSERT
    }

    /**
     * Are updates made by other statements visible to the given statement?
     */
    public boolean othersUpdatesAreVisible(int type) throws SQLException {
        // Only scroll-sensitive result sets can see changes made by others. The mask is the same
        // as supportsResultSetType uses for that type, so the two answers always agree.
        return type == ResultSet.TYPE_SCROLL_SENSITIVE &&
               (limt[_supp] & (0x0004 |
                               0x0008 |
                               0x0002
               )) != 0;
    }


    /**
     * Are deletes made by other statements visible to the given statement?
     */

    public boolean othersDeletesAreVisible(int type) throws SQLException {
        return type == ResultSet.TYPE_SCROLL_SENSITIVE &&
               (limt[_supp] & (0x0004 |
                               0x0008 |
                               0x0002
               )) != 0;
    }


    /**
     * Are inserts made by other statements visible to the given statement?
     */

    public boolean othersInsertsAreVisible(int type) throws SQLException {
        // Only bit 0x0004 of limt[22] is tested here, unlike the three-bit mask used for updates
        // and deletes.
        return type == ResultSet.TYPE_SCROLL_SENSITIVE &&
               (limt[_supp] & 0x0004) != 0;
    }


    /**
     * Whether or not a visible row update can be detected by the statement's ResultSet?
     */

    public boolean updatesAreDetected(int type) throws SQLException {
        // The type argument is not used. The raw limt[24] value is tested, so in the per-type
        // layout only its low nibble matters.
        return (limt[_misc] & 0x0004) != 0; // UPDATE
    }

    /**
     * Whether or not a visible row delete can be detected by the statement's ResultSet?
     */

    public boolean deletesAreDetected(int type) throws SQLException {
        return (limt[_misc] & 0x0002) != 0; // DELETE
    }


    /**
     * Whether or not a visible row insert can be detected by the statement's ResultSet?
     */
    public boolean insertsAreDetected(int type) throws SQLException {
        return (limt[_misc] & 0x0001) != 0; // INSERT
    }


    /**
     * Does the database support batch updates?
     */

    public boolean supportsBatchUpdates() throws SQLException {
        return true;
    }

    /**
     * Get a description of the user-defined data types defined in a particular
     * schema, which belong to at least one of the given categories.
     */

    public ResultSet getUDTs(String catalog, String schemaPattern,
            String typeNamePattern, int[] types) throws SQLException {

        String tt = null;

        // A null types array is sent as a null argument, and an empty array as the empty string.
        if (types != null) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < types.length; i++) {
                if (i > 0) {
                  sb.append(',');
                }
                // The codes are joined unquoted as decimal numbers. For example, {2000, 2002}
                // becomes "2000,2002", unlike the quoted list built by getTables.
                sb.append(types[i]);
            }
            tt = sb.toString();
        }

        return metaQuery(udts,
                         new String[] { catalog,
                                        schemaPattern,
                                        typeNamePattern,
                                        tt});

    }

    /**
     * Return the connection that produced this metadata object.
     */

    public Connection getConnection() throws SQLException {
        return conn;
    }

    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
        throw IDSSocket.noSupport(0);
    }

    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        throw IDSSocket.noSupport(0);
    }

    public boolean supportsSavepoints() throws SQLException {
        throw IDSSocket.noSupport(0);
    }

    public boolean supportsNamedParameters() throws SQLException {
        throw IDSSocket.noSupport(0);
    }

    public boolean supportsMultipleOpenResults() throws SQLException {
        throw IDSSocket.noSupport(0);
    }

    public boolean supportsGetGeneratedKeys() throws SQLException {
        throw IDSSocket.noSupport(0);
    }

    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
        throw IDSSocket.noSupport(0);
    }

    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        throw IDSSocket.noSupport(0);
    }

    public boolean supportsResultSetHoldability(int holdability) throws SQLException {
        throw IDSSocket.noSupport(0);
    }

    public int getResultSetHoldability() throws SQLException {
        throw IDSSocket.noSupport(0);
    }

    public int getDatabaseMajorVersion() throws SQLException {
        throw IDSSocket.noSupport(0);
    }

    public int getDatabaseMinorVersion() throws SQLException {
        throw IDSSocket.noSupport(0);
    }

    public int getJDBCMajorVersion() throws SQLException {
        throw IDSSocket.noSupport(0);
    }

    public int getJDBCMinorVersion() throws SQLException {
        throw IDSSocket.noSupport(0);
    }

    public int getSQLStateType() throws SQLException {
        throw IDSSocket.noSupport(0);
    }

    public boolean locatorsUpdateCopy() throws SQLException {
        throw IDSSocket.noSupport(0);
    }

    public boolean supportsStatementPooling() throws SQLException {
        throw IDSSocket.noSupport(0);
    }

    public RowIdLifetime getRowIdLifetime() throws SQLException {
        throw IDSSocket.noSupport(0);
    }

    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
        throw IDSSocket.noSupport(0);
    }

    public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
        throw IDSSocket.noSupport(0);
    }

    public ResultSet getClientInfoProperties() throws SQLException {
        throw IDSSocket.noSupport(0);
    }

    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
        throw IDSSocket.noSupport(0);
    }

    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
        throw IDSSocket.noSupport(0);
    }

    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        throw IDSSocket.noSupport(0);
    }

    public boolean generatedKeyAlwaysReturned() throws SQLException {
        throw IDSSocket.noSupport(0);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return false;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw IDSSocket.wrapperNoSupport();
    }
}

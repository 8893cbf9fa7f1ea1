// Stand-in server: database metadata and connection state, answered from the database
// connection's own DatabaseMetaData and through the connection itself.
package stub;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.Arrays;

/**
 * Answers one driver request code against the session's JDBC connection, returning false for codes
 * it does not handle. Codes 96 to 112 and 122 read a count of strings, run the DatabaseMetaData
 * query picked by code minus 96 (anything past 16, as 122 gives, falls through to getUDTs), keep
 * its result set on the statement, and send the negated column count and column descriptors. Codes
 * 113 to 120 send strings, capability bit words built by calling each SUPP getter by reflection,
 * or the 25 packed limits. Code 121 answers 200 or 404 from supportsConvert. The remaining codes
 * change catalog, auto-commit, read-only or isolation, or commit or roll back, then reply 200.
 */
class Meta {
	/** Bit k of the capability word w answers the getter SUPP[w][k]. */
	static final String[][] SUPP = {
		{"allProceduresAreCallable", "allTablesAreSelectable", "dataDefinitionCausesTransactionCommit",
			"dataDefinitionIgnoredInTransactions", "supportsDataDefinitionAndDataManipulationTransactions",
			"supportsDataManipulationTransactionsOnly", "supportsTransactions", "doesMaxRowSizeIncludeBlobs",
			"isCatalogAtStart", "isReadOnly", "nullPlusNonNullIsNull", "nullsAreSortedAtEnd",
			"nullsAreSortedAtStart", "nullsAreSortedHigh", "nullsAreSortedLow", "storesLowerCaseIdentifiers",
			"storesMixedCaseIdentifiers", "storesUpperCaseIdentifiers", "supportsMixedCaseIdentifiers",
			"storesLowerCaseQuotedIdentifiers", "storesMixedCaseQuotedIdentifiers",
			"storesUpperCaseQuotedIdentifiers", "supportsMixedCaseQuotedIdentifiers",
			"supportsAlterTableWithAddColumn", "supportsAlterTableWithDropColumn", null, null, null,
			"supportsCatalogsInDataManipulation", "supportsCatalogsInIndexDefinitions",
			"supportsCatalogsInPrivilegeDefinitions", "supportsCatalogsInProcedureCalls"},
		{"supportsCatalogsInTableDefinitions", "supportsColumnAliasing", "supportsConvert",
			"supportsCoreSQLGrammar", "supportsExtendedSQLGrammar", "supportsMinimumSQLGrammar",
			"supportsCorrelatedSubqueries", "supportsSubqueriesInComparisons", "supportsSubqueriesInExists",
			"supportsSubqueriesInIns", "supportsSubqueriesInQuantifieds", "supportsDifferentTableCorrelationNames",
			"supportsTableCorrelationNames", "supportsExpressionsInOrderBy", "supportsFullOuterJoins",
			"supportsLimitedOuterJoins", "supportsGroupBy", "supportsGroupByBeyondSelect",
			"supportsGroupByUnrelated", "supportsIntegrityEnhancementFacility", "supportsLikeEscapeClause",
			"supportsMultipleResultSets", "supportsMultipleTransactions", "supportsNonNullableColumns",
			"supportsOpenCursorsAcrossCommit", "supportsOpenStatementsAcrossCommit",
			"supportsOpenCursorsAcrossRollback", "supportsOpenStatementsAcrossRollback",
			"supportsOrderByUnrelated", "supportsOuterJoins", "supportsPositionedDelete",
			"supportsPositionedUpdate"},
		{"supportsSelectForUpdate", "supportsSchemasInDataManipulation", "supportsSchemasInIndexDefinitions",
			"supportsSchemasInPrivilegeDefinitions", "supportsSchemasInProcedureCalls",
			"supportsSchemasInTableDefinitions", "supportsStoredProcedures", "supportsUnion", "supportsUnionAll",
			"usesLocalFilePerTable", "usesLocalFiles"}};

	/** limt[i] is the getter LIMT[i]; 0 (isolation levels) and 22 to 24 (result set records) are built. */
	static final String[] LIMT = {null, "getDefaultTransactionIsolation", "getMaxBinaryLiteralLength",
		"getMaxCatalogNameLength", "getMaxCharLiteralLength", "getMaxColumnNameLength", "getMaxColumnsInGroupBy",
		"getMaxColumnsInIndex", "getMaxColumnsInOrderBy", "getMaxColumnsInSelect", "getMaxColumnsInTable",
		"getMaxConnections", "getMaxCursorNameLength", "getMaxIndexLength", "getMaxProcedureNameLength",
		"getMaxRowSize", "getMaxSchemaNameLength", "getMaxStatementLength", "getMaxStatements",
		"getMaxTableNameLength", "getMaxTablesInSelect", "getMaxUserNameLength"};

	static final String[] MISC = {"getCatalogSeparator", "getCatalogTerm", "getDatabaseProductName",
		"getDatabaseProductVersion", "getExtraNameCharacters", "getIdentifierQuoteString", "getProcedureTerm",
		"getSchemaTerm", "getSearchStringEscape", "getUserName"};

	/** The string lists of requests 113 to 117. */
	static final String[] INFO = {"getNumericFunctions", "getSQLKeywords", "getStringFunctions",
		"getSystemFunctions", "getTimeDateFunctions"};

	/** Answers code for st (null: the connection); false when the code is not this part's. */
	static boolean handle(Server srv, Stmt st, int code) throws Exception {
		Connection db = srv.session.db;
		DatabaseMetaData md = code >= 96 && code <= 122 ? db.getMetaData() : null;
		if (code >= 96 && code <= 112 || code == 122) {
			String[] a = new String[srv.readInt()];
			for (int i = 0; i < a.length; i++) a[i] = srv.readString();
			st.rs = query(md, code - 96, a);
			srv.reply(200, null);
			srv.sendInt(-st.rs.getMetaData().getColumnCount());
			srv.describe(st.rs.getMetaData());
			return true;
		}
		switch (code) {
		case 113: case 114: case 115: case 116: case 117:
			srv.reply(200, null);
			bstr(srv, (String) get(md, INFO[code - 113]));
			return true;
		case 118:
			srv.reply(200, null);
			srv.sendInt(SUPP.length);
			for (String[] w : SUPP) {
				int v = 0;
				for (int k = 0; k < w.length; k++) if (w[k] != null && (Boolean) get(md, w[k])) v |= 1 << k;
				srv.send(Server.bytes(v, 4));
			}
			return true;
		case 119:
			srv.reply(200, null);
			srv.sendInt(25);
			for (int v : limt(md)) srv.send(Server.bytes(v, 4));
			return true;
		case 120:
			srv.reply(200, null);
			srv.sendInt(MISC.length);
			for (String m : MISC) bstr(srv, (String) get(md, m));
			return true;
		case 121: {
			int t1 = srv.readInt(), t2 = srv.readInt();
			srv.reply(md.supportsConvert(t1, t2) ? 200 : 404, null);
			return true;
		}
		case 162: {
			String sql = db.nativeSQL(srv.readString());
			srv.reply(200, null);
			srv.sendString(sql);
			return true;
		}
		case 168: db.setCatalog(srv.readString()); break;
		case 177: db.setAutoCommit(srv.readInt() == 0); break;
		case 178: db.rollback(); break;
		case 179: db.commit(); break;
		case 180: db.setReadOnly(srv.readInt() == 0); break;
		case 181: db.setTransactionIsolation(srv.readInt()); break;
		default: return false;
		}
		srv.reply(200, null);
		return true;
	}

	static Object get(DatabaseMetaData md, String getter) throws Exception {
		return DatabaseMetaData.class.getMethod(getter).invoke(md);
	}

	/** Text as the driver's readBStr reads it: Latin-1. */
	static void bstr(Server srv, String s) {
		srv.sendArray(s == null ? null : s.getBytes(StandardCharsets.ISO_8859_1));
	}

	/**
	 * The size limits; 22: result set types (1 forward-only, 0x10 insensitive, 0x2 sensitive, 0x4 and
	 * 0x8 others' inserts and updates or deletes visible), 23 and 24: a nibble a type (bits 4n to 4n+3,
	 * n = type - 1002) of concurrencies (1 read-only, 8 updatable) and own updates, deletes, inserts
	 * visible (4, 2, 1), with what is detected in the low nibble of 24.
	 */
	static int[] limt(DatabaseMetaData md) throws Exception {
		int[] l = new int[25];
		for (int i = 1; i < LIMT.length; i++) l[i] = (Integer) get(md, LIMT[i]);
		for (int v = 1; v <= 8; v <<= 1) if (md.supportsTransactionIsolationLevel(v)) l[0] |= v;
		int s = ResultSet.TYPE_SCROLL_SENSITIVE;
		l[22] = (md.supportsResultSetType(ResultSet.TYPE_FORWARD_ONLY) ? 1 : 0)
				| (md.supportsResultSetType(ResultSet.TYPE_SCROLL_INSENSITIVE) ? 0x10 : 0)
				| (md.supportsResultSetType(s) ? 2 : 0) | (md.othersInsertsAreVisible(s) ? 4 : 0)
				| (md.othersUpdatesAreVisible(s) || md.othersDeletesAreVisible(s) ? 8 : 0);
		for (int n = 1; n <= 3; n++) {
			int t = 1002 + n;
			l[23] |= ((md.supportsResultSetConcurrency(t, ResultSet.CONCUR_READ_ONLY) ? 1 : 0)
					| (md.supportsResultSetConcurrency(t, ResultSet.CONCUR_UPDATABLE) ? 8 : 0)) << 4 * n;
			l[24] |= ((md.ownUpdatesAreVisible(t) ? 4 : 0) | (md.ownDeletesAreVisible(t) ? 2 : 0)
					| (md.ownInsertsAreVisible(t) ? 1 : 0)) << 4 * n;
		}
		int f = ResultSet.TYPE_FORWARD_ONLY;
		l[24] |= (md.updatesAreDetected(f) ? 4 : 0) | (md.deletesAreDetected(f) ? 2 : 0)
				| (md.insertsAreDetected(f) ? 1 : 0);
		return l;
	}

	/** The meta-query id with its arguments, as the driver's IDSDBMetaData sends them. */
	static ResultSet query(DatabaseMetaData md, int id, String[] a) throws Exception {
		switch (id) {
		case 0: return md.getCatalogs();
		case 1: return md.getSchemas();
		case 2: return md.getTableTypes();
		case 3: return md.getTypeInfo();
		case 4: return md.getBestRowIdentifier(a[0], a[1], a[2], Integer.parseInt(a[3]), "1".equals(a[4]));
		case 5: return md.getColumnPrivileges(a[0], a[1], a[2], a[3]);
		case 6: return md.getColumns(a[0], a[1], a[2], a[3]);
		case 7: return md.getCrossReference(a[0], a[1], a[2], a[3], a[4], a[5]);
		case 8: return md.getExportedKeys(a[0], a[1], a[2]);
		case 9: return md.getImportedKeys(a[0], a[1], a[2]);
		case 10: return md.getIndexInfo(a[0], a[1], a[2], "1".equals(a[3]), "1".equals(a[4]));
		case 11: return md.getPrimaryKeys(a[0], a[1], a[2]);
		case 12: return md.getProcedureColumns(a[0], a[1], a[2], a[3]);
		case 13: return md.getProcedures(a[0], a[1], a[2]);
		case 14: return md.getTablePrivileges(a[0], a[1], a[2]);
		case 15: return md.getTables(a[0], a[1], a[2], list(a[3]));
		case 16: return md.getVersionColumns(a[0], a[1], a[2]);
		}
		String[] t = list(a[3]);
		return md.getUDTs(a[0], a[1], a[2], t == null ? null : Arrays.stream(t).mapToInt(Integer::parseInt).toArray());
	}

	/** 'TABLE','VIEW' or 2000,2002 as its items; null stays null. */
	static String[] list(String s) {
		return s == null ? null : s.isEmpty() ? new String[0] : s.replace("'", "").split(",");
	}
}

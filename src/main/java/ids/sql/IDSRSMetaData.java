/*
 * Implements JDBC column metadata over the columns array a result set already holds, filling extra
 * descriptive fields in one round trip at construction. The constructor sends INFO|COL and reads,
 * for each column, two 4-byte values and five strings into rs.columns. The accessors then only
 * read those fields, with no further I/O. Each column index goes straight into the array, whose
 * slot 0 is unused, without a range check.
 */
package ids.sql;

import java.io.IOException;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public
class IDSRSMetaData implements ResultSetMetaData {

	protected IDSColumn[] columns;

	protected
	IDSRSMetaData(IDSResultSet rs) throws SQLException {
		IDSStatement stmt = rs.stmt;
		IDSColumn[] cx = rs.columns;
		try {
			synchronized(stmt.lock) {
				stmt.request(IDSSocket.INFO|IDSSocket.COL);
				stmt.sendInt(0);
				stmt.verify(200);
				// The count arrives negated; rs.columns must hold at least count+1 entries, and a
				// count of 0 reads nothing.
				int i, colCount = -stmt.readInt();
				for(i = 1; i <= colCount; i++) {
					cx[i].dwFlags   = stmt.read(4);
					cx[i].fDispSize = stmt.read(4);
					cx[i].szLabel   = stmt.readString();
					cx[i].szTable   = stmt.readString();
					cx[i].szSchema  = stmt.readString();
					cx[i].szCatalog = stmt.readString();
					cx[i].szColType = stmt.readString();
				}
			}
		} catch(IOException ie) {
			// onException always throws, so an I/O failure aborts construction.
			stmt.onException(ie);
		}
		columns = cx;
	}

	public
	int getColumnCount() throws SQLException {
		// Slot 0 is unused, so the count is one less than the array length.
		return columns.length - 1;
	}

	public
	boolean isAutoIncrement(int column) throws SQLException {
		return (columns[column].dwFlags&IDSColumn.autoIncrement) != 0;
	}

	public
	boolean isCaseSensitive(int column) throws SQLException {
		return (columns[column].dwFlags&IDSColumn.caseSensitive) != 0;
	}

	public
	boolean isSearchable(int column) throws SQLException {
		return columns[column].searchability() != 0;
	}

	public
	boolean isCurrency(int column) throws SQLException {
		return (columns[column].dwFlags&IDSColumn.currency) != 0;
	}

	public
	int isNullable(int column) throws SQLException {
		// The low two bits give a result of 0 to 3.
		return columns[column].fNullable&3;
	}

	public
	boolean isSigned(int column) throws SQLException {
		IDSColumn cx = columns[column];
		// When the bits under mask 112 equal 48, the server's signed flag decides; otherwise bit 8
		// marks the column unsigned.
		if((cx.fNullable&112) == 48)
			return (cx.dwFlags&IDSColumn.signed) != 0;
		return (cx.fNullable&8) == 0;
	}

	public
	int getColumnDisplaySize(int column) throws SQLException {
		return columns[column].fDispSize;
	}

	public
	String getColumnLabel(int column) throws SQLException {
		return columns[column].szLabel;
	}

	public
	String getColumnName(int column) throws SQLException {
		return columns[column].szColName;
	}

	public
	String getSchemaName(int column) throws SQLException {
		return columns[column].szSchema;
	}

	public
	int getPrecision(int column) throws SQLException {
		return columns[column].cbColDef;
	}

	public
	int getScale(int column) throws SQLException {
		return columns[column].ibScale;
	}

	public
	String getTableName(int column) throws SQLException {
		return columns[column].szTable;
	}

	public
	String getCatalogName(int column) throws SQLException {
		return columns[column].szCatalog;
	}

	public
	int getColumnType(int column) throws SQLException {
		return columns[column].fSqlType;
	}

	public
	String getColumnTypeName(int column) throws SQLException {
		return columns[column].szColType;
	}

	public
	boolean isReadOnly(int column) throws SQLException {
		return columns[column].writability()==IDSColumn.readOnly;
	}

	public
	boolean isWritable(int column) throws SQLException {
		return columns[column].writability()==IDSColumn.writable;
	}

	public
	boolean isDefinitelyWritable(int column) throws SQLException {
		return columns[column].writability()==IDSColumn.definitelyWritable;
	}

	public
	String getColumnClassName(int column) throws SQLException {
		return columns[column].className();
	}

	public
	boolean isWrapperFor(Class<?> iface) throws SQLException {
		// Never wraps another object, so unwrap always throws.
		return false;
	}

	public
	<T> T unwrap(Class<T> iface) throws SQLException {
		throw IDSSocket.wrapperNoSupport();
	}
}

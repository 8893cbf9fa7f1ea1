/*
 * Holds one result column's metadata together with its fetched value. getBytes fetches long data
 * from the server on first use when ibScale is negative, and caches it in binary. When fNullable
 * bit 4 is set, it then splits a length-prefixed leading block off into lob, once. dwFlags packs
 * writability and searchability as 2-bit fields. className maps fSqlType to a Java class name.
 */
package ids.sql;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Column definition.
 */
public class IDSColumn
{
	public int cbColDef;
	public short fSqlType;
	public short ibScale;			//negative for long data fetched on demand
	public byte[] binary;
	public byte[] lob;

	public short fNullable;
	public int dwFlags;	//bits 4-5 read/write, bits 6-7 searchability
	public String szCatalog;
	public String szSchema;
	public String szTable;
	public String szColName;
	public String szColType;
	public int fDispSize;
	public String szLabel;

	public String szValue;

	public static final int autoIncrement=1;
	public static final int caseSensitive=2;
	public static final int currency=4;
	public static final int signed=8;

	public static final int readOnly=0;
	public static final int definitelyWritable=1;
	public static final int writable=2;

	public static final int unsearchable=0;
	public static final int likeOnly=1;
	public static final int allExceptLike=2;

	protected static final int shiftReadWrite=4;
	protected static final int shiftSearch=6;
	protected static final int maskReadWrite=3;
	protected static final int maskSearch=3;

	protected int writability()
	{
		// For example, dwFlags 0x60 gives (0x60>>4)&3 = 2 (writable), and searchability gives
		// (0x60>>6)&3 = 1 (likeOnly).
		return(dwFlags>>shiftReadWrite)&maskReadWrite;
	}

	protected int searchability()
	{
		return(dwFlags>>shiftSearch)&maskSearch;
	}

	protected boolean isBinary()
	{
		switch(fSqlType)
		{
		case Types.LONGVARBINARY:
		case Types.VARBINARY:
		case Types.BINARY:
			return true;
		}
		return false;
	}

	protected byte[] getBytes(IDSSocket s,int colNum,boolean reuse) throws SQLException
	{
		// Fetches only when nothing is cached, reuse is false, and the column is LONGVARCHAR or
		// LONGVARBINARY with a negative ibScale.
		if((binary==null)&&!reuse&&(ibScale<0)&&(fSqlType==Types.LONGVARCHAR||fSqlType==Types.LONGVARBINARY))
		{
			try
			{
				synchronized(s.lock)
				{
					s.request(IDSSocket.FETCH|IDSSocket.COL);
					s.sendInt(colNum);
					s.verify(200);
					// Only a reply int of -1 brings data. Otherwise binary stays null and the
					// method returns null.
					if(s.readInt()==-1)
						binary=s.readArray();
				}
			}
 			catch(IOException iox)
 			{
				s.onException(iox);
			}
		}
		// The lob==null check makes the split run once, so later calls return the cached
		// remainder. For example, 00 03 a b c d e gives lob "abc" and binary "de".
		if((binary!=null)&&(fNullable&4)!=0&&lob==null)
		{
			//a two byte length prefix gives the size of the leading lob data
			int size=((binary[0]&0xff)<<8)|(binary[1]&0xff);
			lob=new byte[size];
			System.arraycopy(binary,2,lob,0,size);
			byte[] b=new byte[binary.length-size-2];
			System.arraycopy(binary,size+2,b,0,b.length);
			binary=b;
		}
		return binary;
	}

	protected String className()
	{
		switch(fSqlType)
		{
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
			return "java.lang.Integer";
		case Types.BIGINT:
			return "java.lang.Long";
		case Types.DECIMAL:
		case Types.NUMERIC:
			return "java.math.BigDecimal";
		case Types.REAL:
			return "java.lang.Float";
		case Types.FLOAT:
		case Types.DOUBLE:
			return "java.lang.Double";
		case Types.BIT:
			return "java.lang.Boolean";
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			// "[B" is the JVM class name of byte[].
			return "[B";
		case Types.ARRAY:
			return "java.sql.Array";
		case Types.BLOB:
			return "java.sql.Blob";
		case Types.CLOB:
			return "java.sql.Clob";
		case Types.REF:
			return "java.sql.Ref";
		case Types.DATE:
			return "java.sql.Date";
		case Types.TIME:
			return "java.sql.Time";
		case Types.TIMESTAMP:
			return "java.sql.Timestamp";
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
			return "java.lang.String";
		default:
			return "java.lang.Object";
		}
	}

}

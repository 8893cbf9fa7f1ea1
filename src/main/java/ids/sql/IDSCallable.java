/*
 * Implements CallableStatement on top of the prepared statement. registerOutParameter records each
 * OUT parameter's SQL type in outType and forwards the registration through regCommon and regInt.
 * Each index-based getter calls getBytes, which makes one request-and-reply exchange for the
 * parameter and sets typeInfo and isNull. The getter then decodes the bytes according to the
 * recorded type, falling back to parsing text. Parameters must be registered before they are read,
 * because getParamType reads the recorded type. Access by parameter name throws the exception
 * built by IDSSocket.noSupport, as do several index-based getters.
 */
package ids.sql;

import ids.net.Socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

/**
 * @see java.sql.Connection#prepareCall
 *
 */
public class IDSCallable extends IDSPrepared implements CallableStatement
{
	/**
	 * Set by every getBytes call, so wasNull reports the parameter fetched most recently.
	 */
	protected boolean isNull;
	/**
	 * The int read from the reply ahead of each parameter's data. Bit 0x200 steers text decoding,
	 * and the value is also handed to IDSLob.
	 */
	protected int typeInfo;
	protected StringBuffer outType;

	protected IDSCallable(String sql,IDSConnection conn,int resultSetType,int resultSetConcurrency) throws SQLException
	{
		// outType starts empty, so a new statement has no OUT parameters and executeBatch is
		// allowed.
		super(sql,conn,resultSetType,resultSetConcurrency|0x800);
		outType=new StringBuffer(8);
	}

	protected String newString(byte[] bin,int type) throws SQLException
	{
		// Only the character types have their own decoding here. Every other type, and any case
		// where onException returns, ends at Socket.newString. Trimming lets the numeric parsers
		// accept padded text.
		switch(type)
		{
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.CHAR:
			try
			{
				// Plain new String uses the platform default charset. It is chosen only when bom
				// is negative and typeInfo bit 0x200 is clear; otherwise the inherited decoder is
				// used.
				return((bom<0&&(typeInfo&0x200)==0)?new String(bin):IDSSocket.getString(bin,decoder)).trim();
			}
			catch(IOException iox)
			{
				onException(iox);
			}
		}
		return Socket.newString(bin).trim();
	}

	protected int getParamType(int column)
	{
		// The short cast restores negative type codes: 0xfff9 becomes -7 (BIT). An index beyond
		// outType's length makes charAt throw StringIndexOutOfBoundsException.
		return(short)outType.charAt(column-1);
	}

	protected String getDateTime(int column,boolean isDate) throws SQLException
	{
		String s=getString(column);
		if(s!=null)
		{
			// Finds the first ':' and steps back three places to the separator before the hour.
			// For "yyyy-mm-dd hh:mm:ss" the colon is at 13, so i is 10. The date part is then
			// substring(0,10) and the time part is substring(11,19).
			int i=s.indexOf(':')-3;
			// The whole string is returned when there is no colon (i is -4), when the text is
			// time-only such as "hh:mm:ss" (i is -1), or when fewer than eight characters follow
			// the separator.
			if(i<8||i+9>s.length())
				return s;
			return isDate?s.substring(0,i):s.substring(i+1,i+9);
		}
		return s;
	}

    //Parameter Setup
    public void registerOutParameter(int parameterIndex,int sqlType) throws SQLException
	{
		// A scale of -1 is forwarded when the caller gives none.
		registerOutParameter(parameterIndex,sqlType,-1);
    }

    public void registerOutParameter(int parameterIndex,int sqlType,int scale) throws SQLException
	{
		int i=parameterIndex;
		// An index above 0xffff keeps its slot number in the upper 16 bits, so 0x00030001 records
		// its type in slot 3. The full index still goes to regCommon.
		if(i>0xffff)
			i>>=16;
		if(outType.length()<i)
			outType.setLength(i);
		outType.setCharAt(i-1,(char)sqlType);
		// The order is: regCommon with Integer.MIN_VALUE, then the type, then the scale.
		regCommon(parameterIndex,Integer.MIN_VALUE);
		regInt(sqlType);
		regInt(scale);
    }

    public boolean wasNull() throws SQLException
	{
		return isNull;
    }

	//Get Parameters
	public String getString(int parameterIndex) throws SQLException
	{
		byte[] bin=getBytes(parameterIndex);
		if(bin==null)
			return null;
		// Integer types are decoded with IDSResultSet.getInt and BIGINT with getLong. FLOAT and
		// DOUBLE are raw 64-bit IEEE bits and REAL raw 32-bit bits. Binary types become a hex
		// string.
		switch(getParamType(parameterIndex))
		{
		case Types.BIT:			//-7
		case Types.TINYINT: 	//-6
		case Types.INTEGER: 	//4
		case Types.SMALLINT: 	//5
			return Integer.toString(IDSResultSet.getInt(bin));
		case Types.BIGINT: 		//-5
			return Long.toString(IDSResultSet.getLong(bin));
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			return IDSResultSet.hexString(bin);
		case Types.FLOAT: 		//6
		case Types.DOUBLE: 		//8
			return Double.toString(Double.longBitsToDouble(IDSResultSet.getLong(bin)));
		case Types.REAL:   		//7
			return Float.toString(Float.intBitsToFloat(IDSResultSet.getInt(bin)));
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.CHAR:
			// Uses the same decoder choice as newString but without trimming, so character values
			// keep their padding.
			try
			{
				return(bom<0&&(typeInfo&0x200)==0)?new String(bin):IDSSocket.getString(bin,decoder);
			}
			catch(IOException iox)
			{
				onException(iox);
			}
		}
		return Socket.newString(bin);
	}

	public boolean getBoolean(int parameterIndex) throws SQLException
	{
		// Any nonzero value is true, including a text value such as "2".
		return getInt(parameterIndex)!=0;
    }

	public byte getByte(int parameterIndex) throws SQLException
	{
		// Narrowing keeps the low byte, so 300 becomes 44. getShort below keeps the low 16 bits in
		// the same way.
		return (byte)getInt(parameterIndex);
    }

	public short getShort(int parameterIndex) throws SQLException
	{
		return (short)getInt(parameterIndex);
    }

	public int getInt(int parameterIndex) throws SQLException
	{
		// Integer.MIN_VALUE is not a parameter. It returns typeInfo from the last getBytes without
		// a new request.
		if(parameterIndex==Integer.MIN_VALUE)
			return typeInfo;
		byte[] bin=getBytes(parameterIndex);
		// A SQL NULL and an empty value both give 0; only wasNull tells them apart.
		if(bin==null||bin.length==0)
			return 0;
		int type=getParamType(parameterIndex);
		switch(type)
		{
		case Types.BIT:			//-7
		case Types.TINYINT: 	//-6
		case Types.BIGINT: 		//-5
		case Types.INTEGER: 	//4
		case Types.SMALLINT: 	//5
			return IDSResultSet.getInt(bin);
		case Types.FLOAT: 		//6
		case Types.DOUBLE: 		//8
			// Casting the double truncates toward zero, so 12.9 gives 12.
			return(int)Double.longBitsToDouble(IDSResultSet.getLong(bin));
		case Types.REAL:   		//7
			return(int)Float.intBitsToFloat(IDSResultSet.getInt(bin));
		}
		String s=newString(bin,type);
		// Text containing '.' goes through Double, so "12.9" gives 12. Other text must parse as an
		// int, or NumberFormatException is thrown.
		return s.indexOf('.')>=0?Double.valueOf(s).intValue():Integer.parseInt(s);
    }

	public long getLong(int parameterIndex) throws SQLException
	{
		byte[] bin=getBytes(parameterIndex);
		if(bin==null||bin.length==0)
			return 0;
		int type=getParamType(parameterIndex);
		switch(type)
		{
		case Types.BIT:			//-7
		case Types.TINYINT: 	//-6
		case Types.BIGINT: 		//-5
		case Types.INTEGER: 	//4
		case Types.SMALLINT: 	//5
			return IDSResultSet.getLong(bin);
		case Types.FLOAT: //6
		case Types.DOUBLE: //8
			return(long)Double.longBitsToDouble(IDSResultSet.getLong(bin));
		case Types.REAL:   //7
			return(long)Float.intBitsToFloat(IDSResultSet.getInt(bin));
		}
		String s=newString(bin,type);
		// Like getInt, but with Long.parseLong, so whole-number text up to the long range is
		// accepted.
		return s.indexOf('.')>=0?Double.valueOf(s).longValue():Long.parseLong(s);
    }

	public float getFloat(int parameterIndex) throws SQLException
	{
		byte[] bin=getBytes(parameterIndex);
		if(bin==null||bin.length==0)
			return 0;
		int type=getParamType(parameterIndex);
		switch(type)
		{
		case Types.BIT:			//-7
		case Types.TINYINT: 	//-6
		case Types.INTEGER: 	//4
		case Types.SMALLINT: 	//5
			// Integer codes widen to float; large BIGINT values can lose precision here.
			return IDSResultSet.getInt(bin);
		case Types.BIGINT: 		//-5
			return IDSResultSet.getLong(bin);
		case Types.FLOAT: //6
		case Types.DOUBLE: //8
			return(float)Double.longBitsToDouble(IDSResultSet.getLong(bin));
		case Types.REAL:   //7
			return Float.intBitsToFloat(IDSResultSet.getInt(bin));
		}
		// Text such as " 1.5 " parses because newString trims it.
		return Float.valueOf(newString(bin,type)).floatValue();
    }

	public double getDouble(int parameterIndex) throws SQLException
	{
		byte[] bin=getBytes(parameterIndex);
		if(bin==null||bin.length==0)
			return 0;
		int type=getParamType(parameterIndex);
		switch(type)
		{
		case Types.BIT:			//-7
		case Types.TINYINT: 	//-6
		case Types.INTEGER: 	//4
		case Types.SMALLINT: 	//5
			return IDSResultSet.getInt(bin);
		case Types.BIGINT: 		//-5
			return IDSResultSet.getLong(bin);
		case Types.FLOAT: //6
		case Types.DOUBLE: //8
			return Double.longBitsToDouble(IDSResultSet.getLong(bin));
		case Types.REAL:   //7
			return Float.intBitsToFloat(IDSResultSet.getInt(bin));
		}
		// Non-numeric text makes Double.valueOf throw NumberFormatException.
		return Double.valueOf(newString(bin,type)).doubleValue();
    }

	public BigDecimal getBigDecimal(int parameterIndex,int scale) throws SQLException
	{
		// Works from getString, so numeric types pass through their text form first.
		String s=getString(parameterIndex);
		if(s==null)
			return null;
		// A negative scale keeps the scale of the text, so "1.50" stays at scale 2. Otherwise
		// setScale rounds with the inherited roundMode.
		if(scale<0)
			return new BigDecimal(s);
		return new BigDecimal(s).setScale(scale,roundMode);
    }

    public byte[] getBytes(int parameterIndex) throws SQLException
	{
		// Every getter call makes its own exchange, so reading one parameter twice fetches it
		// twice.
		byte[] bin=null;
		try
		{
			// Holding lock keeps the request, the parameter number and the whole reply together as
			// one exchange.
			synchronized(lock)
			{
				request(INFO|OUT);
				sendInt(parameterIndex);
				// The reply is then read in order: typeInfo first, then the data array. A null
				// array means SQL NULL.
				verify(200);
				typeInfo=readInt();
        		bin=readArray();
				isNull=bin==null;
			}
		}
		catch(IOException iox)
		{
			// If onException returns, bin stays null, so the caller sees SQL NULL.
			onException(iox);
		}
        return bin;
    }

    public Date getDate(int parameterIndex) throws SQLException
	{
		String s=getDateTime(parameterIndex,true);
		if(s==null)
			return null;
		// Date.valueOf needs "yyyy-[m]m-[d]d" text; getDateTime strips any time part first.
		return Date.valueOf(s);
    }

    public Time getTime(int parameterIndex) throws SQLException
	{
		String s=getDateTime(parameterIndex,false);
		if(s==null)
			return null;
		// Time.valueOf needs "hh:mm:ss"; getDateTime cuts these eight characters from a full
		// date-time string.
		return Time.valueOf(s);
    }

    public Timestamp getTimestamp(int parameterIndex) throws SQLException
	{
		String s=getString(parameterIndex);
		if(s==null)
			return null;
        // Timestamp.valueOf needs the full "yyyy-[m]m-[d]d hh:mm:ss[.f...]" text.
        return Timestamp.valueOf(s);
    }

	public Object getObject(int parameterIndex) throws SQLException
	{
		Object o;
		// The registered type chooses the boxed class, matching the mapping used for column
		// metadata.
		switch(getParamType(parameterIndex))
		{
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
			o=new Integer(getInt(parameterIndex));
			break;
		case Types.BIGINT:
			o=new Long(getLong(parameterIndex));
			break;
		case Types.DECIMAL:
		case Types.NUMERIC:
			return getBigDecimal(parameterIndex,-1);
		case Types.REAL:
			o=new Float(getFloat(parameterIndex));
			break;
		case Types.FLOAT:
		case Types.DOUBLE:
			o=new Double(getDouble(parameterIndex));
			break;
		case Types.BIT:
			o=new Boolean(getBoolean(parameterIndex));
			break;
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			return getBytes(parameterIndex);
		case Types.ARRAY:
			return getArray(parameterIndex);
		case Types.BLOB:
			return getBlob(parameterIndex);
		case Types.CLOB:
			return getClob(parameterIndex);
		case Types.REF:
			return getRef(parameterIndex);
		case Types.DATE:
			return getDate(parameterIndex);
		case Types.TIME:
			return getTime(parameterIndex);
		case Types.TIMESTAMP:
			return getTimestamp(parameterIndex);
		default:
			return getString(parameterIndex);
		}
		// The boxing getters return 0 or false for SQL NULL, so wasNull, set by their fetch, turns
		// those results into null. Branches that return directly already give null or throw.
		return wasNull()?null:o;
    }


	public BigDecimal getBigDecimal(int parameterIndex) throws SQLException
	{
		return getBigDecimal(parameterIndex,-1);
	}

    public Object getObject(int parameterIndex,Map map) throws SQLException
	{
		// This overload, getRef and getArray throw the noSupport exception for the codes they
		// pass.
		throw IDSSocket.noSupport(0);
    }

	public Ref getRef(int parameterIndex) throws SQLException
	{
        throw IDSSocket.noSupport(2);
    }

	public Blob getBlob(int parameterIndex) throws SQLException
	{
		byte[] bin=getBytes(parameterIndex);
		// The Blob wraps the fetched bytes with the typeInfo from the same reply.
		return bin==null?null:new IDSLob(this,bin,BLOB,typeInfo);
    }

	public Clob getClob(int parameterIndex) throws SQLException
	{
		byte[] bin=getBytes(parameterIndex);
		return bin==null?null:new IDSLob(this,bin,CLOB,typeInfo);
    }

    public Array getArray(int parameterIndex) throws SQLException
	{
		throw IDSSocket.noSupport(1);
    }

    public Date getDate(int parameterIndex,Calendar calendar) throws SQLException
	{
		String s=getDateTime(parameterIndex,true);
		if(s==null)
			return null;
		// The selector passed to the inherited convert is 0 for a date, 1 for a time and 2 for a
		// timestamp, each with the caller's calendar.
		return new Date(convert(s,calendar,0));
    }

    public Time getTime(int parameterIndex,Calendar calendar) throws SQLException
	{
		String s=getDateTime(parameterIndex,false);
		if(s==null)
			return null;
		return new Time(convert(s,calendar,1));
    }

    public Timestamp getTimestamp(int parameterIndex,Calendar calendar) throws SQLException
	{
		String s=getString(parameterIndex);
		if(s==null)
			return null;
		return new Timestamp(convert(s,calendar,2));
    }

	public void registerOutParameter(int parameterIndex,int sqlType,String typeName) throws SQLException
	{
		// Registering by type name is rejected, just as the name-based registration further down
		// is.
		throw IDSSocket.noSupport(2);
	}

	public int[] executeBatch() throws SQLException
	{
		// Any registered OUT parameter blocks batching. The batch is cleared before throwing, and
		// the update-count array is empty.
		if(outType.length()>0)
		{
			clearBatch();
			throw new BatchUpdateException("OUT parameters not allowed",new int[0]);
		}
		return super.executeBatch();
	}

	/**
	 * Getters by parameter name all throw, from here through getTimestamp with a Calendar.
	 */
	public boolean getBoolean(String parameterName) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public byte getByte(String parameterName) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public short getShort(String parameterName) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public int getInt(String parameterName) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public long getLong(String parameterName) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public float getFloat(String parameterName) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public double getDouble(String parameterName) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public byte[] getBytes(String parameterName) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public String getString(String parameterName) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public BigDecimal getBigDecimal(String parameterName) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public Object getObject(String parameterName) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public Object getObject(String parameterName, Map map) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException
	{
		// Typed conversion to a requested class is not offered, by index or by name.
		throw IDSSocket.noSupport(0);
	}

	public <T> T getObject(String parameterName, Class<T> type) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public Ref getRef(String parameterName) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public Array getArray(String parameterName) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public Blob getBlob(String parameterName) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public Clob getClob(String parameterName) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public Date getDate(String parameterName) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public Date getDate(String parameterName, Calendar cal) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public Time getTime(String parameterName) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public Time getTime(String parameterName, Calendar cal) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public Timestamp getTimestamp(String parameterName) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public URL getURL(int parameterIndex) throws SQLException
	{
		// URL, RowId, NClob, SQLXML, NString and character-stream access throw for both index and
		// name.
		throw IDSSocket.noSupport(0);
	}

	public URL getURL(String parameterName) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public RowId getRowId(int parameterIndex) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public RowId getRowId(String parameterName) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public NClob getNClob(int parameterIndex) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public NClob getNClob(String parameterName) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public SQLXML getSQLXML(int parameterIndex) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public SQLXML getSQLXML(String parameterName) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public String getNString(int parameterIndex) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public String getNString(String parameterName) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public Reader getNCharacterStream(int parameterIndex) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public Reader getNCharacterStream(String parameterName) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public Reader getCharacterStream(int parameterIndex) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public Reader getCharacterStream(String parameterName) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public void registerOutParameter(String parameterName, int sqlType) throws SQLException
	{
		// Registering OUT parameters by name throws. Only the index-based registerOutParameter
		// records types in outType.
		throw IDSSocket.noSupport(0);
	}

	public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public void setNull(String parameterName, int sqlType) throws SQLException
	{
		// Setters by parameter name all throw, from here to the end of the class. Input values
		// must be set by index through the inherited methods.
		throw IDSSocket.noSupport(0);
	}

	public void setNull(String parameterName, int sqlType, String typeName) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public void setBoolean(String parameterName, boolean x) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public void setByte(String parameterName, byte x) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public void setShort(String parameterName, short x) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public void setInt(String parameterName, int x) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public void setLong(String parameterName, long x) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public void setFloat(String parameterName, float x) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public void setDouble(String parameterName, double x) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public void setString(String parameterName, String x) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public void setBytes(String parameterName, byte[] x) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public void setDate(String parameterName, Date x) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public void setDate(String parameterName, Date x, Calendar cal) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public void setTime(String parameterName, Time x) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public void setTime(String parameterName, Time x, Calendar cal) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public void setTimestamp(String parameterName, Timestamp x) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public void setAsciiStream(String parameterName, InputStream x) throws SQLException
	{
		// The stream setters by name throw whether a length is given as an int, as a long, or not
		// at all.
		throw IDSSocket.noSupport(0);
	}

	public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public void setBinaryStream(String parameterName, InputStream x) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public void setCharacterStream(String parameterName, Reader x) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public void setCharacterStream(String parameterName, Reader x, int length) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public void setCharacterStream(String parameterName, Reader x, long length) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public void setObject(String parameterName, Object x) throws SQLException
	{
		// Named setObject throws for every form, with or without a target type and scale.
		throw IDSSocket.noSupport(0);
	}

	public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public void setURL(String parameterName, URL x) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public void setRowId(String parameterName, RowId x) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public void setNString(String parameterName, String x) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public void setNCharacterStream(String parameterName, Reader x) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public void setNCharacterStream(String parameterName, Reader x, long length) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public void setNClob(String parameterName, NClob x) throws SQLException
	{
		// NClob, Clob and Blob setters by name throw for both Reader and InputStream sources.
		throw IDSSocket.noSupport(0);
	}

	public void setNClob(String parameterName, Reader x) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public void setNClob(String parameterName, Reader x, long length) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public void setClob(String parameterName, Clob x) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public void setClob(String parameterName, Reader x) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public void setClob(String parameterName, Reader x, long length) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public void setBlob(String parameterName, Blob x) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public void setBlob(String parameterName, InputStream x) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public void setBlob(String parameterName, InputStream x, long length) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	public void setSQLXML(String parameterName, SQLXML x) throws SQLException
	{
		// The last named setter. The index-based one is inherited.
		throw IDSSocket.noSupport(0);
	}
}

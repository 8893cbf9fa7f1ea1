package ids.sql;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Vector;

//-------------------- public class IDSPrepared -------------------

/**
* PreparedStatement that records its parameters in an encoded registry and
* sends them to the server when executed, singly or as a batch.
*/

public class IDSPrepared extends IDSStatement implements PreparedStatement {
  /**
   * Streams of the current row or chunk, held at slot parameter number - 1. The server asks for
   * them by that number.
   */
  protected Vector streams;
  /**
   * Per value this holds a command, a column and a type, plus one extra int (length or scale) when
   * the column is stored negated. A 58 ends a row, and the values themselves wait in batch in the
   * same order.
   */
  protected int[] reg; // single encoded batch registry
  protected int size;  // entries used in reg
  protected int nBatch;
  protected int req;

  protected IDSPrepared(String sql, IDSConnection c, int type, int sc)
                                                          throws SQLException {
    super(c, type, sc|0x400);
    if (sql != null) { prepare(sql); }
    streams = new Vector();
    batch = new Vector();
    reg = new int[32];
    // req is the command written for every parameter entry: 144 here, 146 for a statement built
    // from parent column descriptors.
    req = POST|INFO|IN;
    }

  protected IDSPrepared(IDSStatement parent, IDSColumn[] params)
                                                          throws SQLException {
    super(parent, 2048);
    streams = new Vector();
    batch = new Vector();
    reg = new int[32];
    req = POST|INFO|COL;
    this.params = params;
    }

  protected void regInt(int value) {
    // The array doubles right after it fills, so the next write always has room: 32 slots become
    // 64.
    reg[size++] = value;
    if (size == reg.length) {
      int grown[] = new int[size << 1];
      System.arraycopy(reg, 0, grown, 0, size);
      reg = grown;
      }
    }

  /**
   * Every entry except the short form must be matched by exactly one batch.addElement. sendParam
   * takes values first in, first out, so a missing or extra value shifts every later parameter.
   */
  protected void regCommon(int column, int type) {
    // A type of Integer.MIN_VALUE writes a two-int entry under command 145, which takes no value
    // from batch.
    if (type == Integer.MIN_VALUE) {
      regInt(POST|INFO|OUT);
      regInt(column);
    } else {
      regInt(req);
      regInt(column);
      regInt(type);
      }
    }

  /**
  * Register a stream parameter.  The sc code tells how the stream is read:
  * 0 binary, 1 character bytes, 2 big-endian Unicode InputStream, 3 Reader.
  */

  protected void setStream(int column, Object stream, int length, int type,
                                                         int sc)
                                                          throws SQLException {
    IDSStream link;
    int orig;

    // A null stream becomes a NULL of the given type.
    if (stream == null) {
      setNull(column, type);
      return;
      }
    switch (sc) {
      case 3:
        String encode = encoder;
        orig = type;
        // Without the Unicode flag and with bom negative, the Reader uses the default charset.
        // Otherwise bit 0x4000 of bom is toggled into the type.
        if (bom < 0 && notUnicode(column)) {
          encode = null;
        } else {
          type = type^(bom&0x4000);
          }
        // the length goes along only when the Unicode flag changed the type
        link = new IDSStream(this, (Reader)stream, encode, type != orig ? length : 0);
        break;
      case 2:
        try {
          // Decodes big-endian Unicode into chars and rewraps it, then falls through as a binary
          // stream. length is halved from bytes to characters, and the halved value is what gets
          // registered: 200 bytes give 100.
          stream = new IDSStream(null, new InputStreamReader(
                                 (InputStream)stream, "UnicodeBig"), null, length >>= 1);
        } catch (IOException oops) {onException(oops); }
        sc = 0;
      default:
        link = new IDSStream(this,(InputStream)stream, length, sc);
      }
    // The negated column tells sendParam that the length int follows.
    regCommon(-column, type);
    regInt(length);
    batch.addElement(link);
    }

  /**
  * True when the column of the parameter is not flagged as Unicode.
  */

  protected boolean notUnicode(int column) {
    try {
      // Any lookup failure, such as no descriptors or an index past the end, counts as Unicode.
      return((params[column&0xFFFF].fNullable & 0x200) == 0);
    } catch (RuntimeException oops) {}
    return(false);
    }

  /**
  * Building block for the fixed-size setXXX methods; the low byte of sd is
  * the byte count, the rest is the type.
  */

  protected void setInt(int column, int value, int sd) throws SQLException {
    // The arithmetic shift keeps negative type codes: Types.BIT gives sd = -7<<8|1 = -1791, so the
    // type is -7 and the count 1. 0x4000 is then toggled into the type.
    regCommon(column, sd>>8^0x4000);
    byte[] parm = new byte[sd&0xFF];
    // Bytes go most significant first: 0x1234 with a count of 2 gives 12 34.
    for (int ix = 0, go = parm.length; --go >= 0; ix++) {
      parm[ix] = (byte)(value >> (go << 3));
      }
    batch.addElement(parm);
    }

  /**
  * Build block for setLong(int, long).
  */

  protected void setLong(int column, long value, int type) throws SQLException
  {
    regCommon(column, type^0x4000);
    byte[] parm = new byte[8];
    for (int ix = 0, go = parm.length; --go >= 0; ix++) {
      parm[ix] = (byte)(value >> (go << 3));
      }
    batch.addElement(parm);
    }

  /**
  * Register a value that is sent in its String form.
  */

  public void setString(int i, Object o, int type) throws SQLException {
    // null stays null and is sent as a NULL byte array.
    if (o != null) { o = o.toString(); }
    regCommon(i, type);
    batch.addElement(o);
    }

  /**
  * set the command that needs preparation
  */

  public void prepare(String sql) throws SQLException { submit(sql, PREP); }

  /**
  * Execute the prepared query.
  *
  * @return the ResultSet produced.
  *
  * @exception SQLException if the statement did not produce a ResultSet.
  */

  public ResultSet executeQuery() throws SQLException {
    if (!execute()) { throw new SQLException(NOT_QUERY); }
    return(resultSet);
    }

  /**
  * Execute the prepared update; no interpretation of SQL.
  *
  * @return the number of rows added, updated or deleted.
  *
  * @exception SQLException if a Statement SELECT was specified.
  */

  public int executeUpdate() throws SQLException {
    if (execute()) { throw new SQLException(NOT_UPDATE); }
    return(updateCount);
    }

  /**
  * A PreparedStatement accepts a value to be NULLed.
  *
  * @param ordinal is index for some NULL positional parameter.
  * @param type identifies the JDBC type for the parm.
  */

  public void setNull(int ordinal, int type) throws SQLException {
    regCommon(ordinal, type);
    batch.addElement(null);
    }

  /**
  * A PreparedStatement accepts a boolean value, sent as a byte 0 or 1.
  */

  public void setBoolean(int ordinal, boolean value) throws SQLException {
    setInt(ordinal, value ? 1 : 0, Types.BIT<<8 | 1);
    }

  /**
  * A PreparedStatement accepts a byte value.  See setBoolean.
  */

  public void setByte(int ordinal, byte value) throws SQLException {
    setInt(ordinal, value, Types.TINYINT<<8 | 1);
    }

  /**
  * A PreparedStatement accepts a small int value. See setBoolean.
  */

  public void setShort(int ordinal, short value) throws SQLException {
    setInt(ordinal, value, Types.SMALLINT<<8 | 2);
    }

  /**
  * Set an int value at the indicated parameter.
  *
  * @param ordinal is the parameter index in a standard enumeration of the
  * command string.
  * @param value is the int value to assign to the parameter.
  */

  public void setInt(int ordinal, int value) throws SQLException {
    setInt(ordinal, value, Types.INTEGER<<8 | 4);
    }

  /**
  * A PreparedStatement accepts a long value.  See setBoolean.
  */

  public void setLong(int ordinal, long value) throws SQLException {
    setLong(ordinal, value, Types.BIGINT);
    }

  /**
  * A PreparedStatement accepts a float value, sent as its int bit pattern.
  */

  public void setFloat(int ordinal, float value) throws SQLException {
    setInt(ordinal, Float.floatToIntBits(value), Types.REAL<<8 | 4);
    }

  /**
  * A PreparedStatement accepts a double value, sent as its long bit pattern.
  */

  public void setDouble(int ordinal, double value) throws SQLException {
    setLong(ordinal, Double.doubleToLongBits(value), Types.DOUBLE);
    }

  /**
  * A PreparedStatement accepts a value in BigDecimal notation.
  */

  public void setBigDecimal(int ordinal, BigDecimal value) throws SQLException
  {
    setString(ordinal, value, Types.NUMERIC);
    }

  /**
  * A PreparedStatement accepts a String value.
  */

  public void setString(int ordinal, String value) throws SQLException {
    setObject(ordinal, value, Types.VARCHAR);
    }

  /**
  * A PreparedStatement accepts an array of bytes.
  */

  public void setBytes(int ordinal, byte[] value) throws SQLException {
    regCommon(ordinal, Types.VARBINARY);
    batch.addElement(value);
    }

  /**
  * A PreparedStatement accepts a java.sql.Date value, sent in its String
  * form.
  */

  public void setDate(int ordinal, Date value) throws SQLException {
    setString(ordinal, value, Types.DATE);
    }

  /**
  * A PreparedStatement accepts a java.sql.Time value, sent in its String
  * form.
  */

  public void setTime(int ordinal, Time value) throws SQLException {
    setString(ordinal, value, Types.TIME);
    }

  /**
  * A PreparedStatement accepts a java.sql.Timestamp value, sent in its
  * String form.
  */

  public void setTimestamp(int ordinal, Timestamp value) throws SQLException {
    setString(ordinal, value, Types.TIMESTAMP);
    }

  /**
  * A PreparedStatement accepts an InputStream of character data.
  *
  * @param ordinal is the parameter index on the prepared string.
  * @param in is the stream providing the value.
  * @param length is the expected number of bytes.
  */

  public void setAsciiStream(int ordinal, InputStream in, int length)
                                                         throws SQLException {
    setStream(ordinal, in, length, Types.LONGVARCHAR, 1);
    }

  /**
  * A PreparedStatement accepts an InputStream of big-endian Unicode data.
  */

  public void setUnicodeStream(int ordinal, InputStream in, int length)
                                                          throws SQLException {
    setStream(ordinal, in, length, Types.LONGVARCHAR, 2);
    }

  /**
  * A PreparedStatement accepts an InputStream of binary data.
  *
  * @param ordinal is the parameter index on the prepared string.
  * @param in is the stream providing the value.
  * @param length is the expected number of bytes.
  */

  public void setBinaryStream(int ordinal, InputStream in, int length)
                                                          throws SQLException {
    setStream(ordinal, in, length, Types.LONGVARBINARY, 0);
    }

  /**
  * Reset to configuration appropriate for next set/execute sequence.
  */

  public void clearParameters() throws SQLException {
    // Local entries are dropped first, then the server is told to reset.
    clearBatch();
    try {
      synchronized(lock) {
        request(POST|INFO|CLRP);
        verify(0);
        }
    } catch (IOException e) { onException(e); }
    }

  /**
  * A PreparedStatement accepts a generic value to be processed according to
  * the specified SQL type.
  *
  * @param ordinal is the parameter index on the prepared string.
  * @param value is a generic value to be processed based on the type.
  * @param type is a typecode as constant listed in Types
  * @param scale is sent along for DECIMAL and NUMERIC values.
  */

  public void setObject(int ordinal, Object value, int type, int scale)
                                                         throws SQLException {
    // DECIMAL and NUMERIC carry the scale as the extra int of a negated column. A Boolean skips
    // this and takes the general path.
    if (value != null && !(value instanceof Boolean) &&
                (type == Types.DECIMAL || type == Types.NUMERIC)) {
      regCommon(-ordinal, type);
      regInt(scale);
      batch.addElement(value.toString());
      return;
      }
    setObject(ordinal, value, type);
    }

  public void setObject(int ordinal, Object value, int type)
                                                         throws SQLException {
    switch (type) {
      case Types.BLOB:
        // Cases fall through on purpose. A BLOB that is not an IDSLob is tried as binary, and
        // binary data that is neither byte[] nor InputStream is handled by default.
        if (value instanceof IDSLob) {  //handle IDSLob specially
          setBlob(ordinal, (IDSLob)value);
          break;
          }
      case Types.BINARY:
      case Types.VARBINARY:
      case Types.LONGVARBINARY:
        if (value instanceof byte[]) {
          regCommon(ordinal, type);
          batch.addElement(value);
          break;
          }
        if (value instanceof InputStream) {
          setStream(ordinal, value, 0, type, 0);
          break;
          }
      default:
        if (value instanceof Boolean) {
          value = new Integer(((Boolean)value).booleanValue() ? 1 : 0);
          }
        if (value instanceof Number) {
          // Fallthrough builds the byte count in the low byte: INTEGER adds 2+1+1 for 4, SMALLINT
          // gets 2, BIT and TINYINT get 1. Unlisted types reset sc to 0, so the value goes out in
          // String form.
          int sc = type<<8;
          switch (type) {
            case Types.INTEGER:
              sc += 2;
            case Types.SMALLINT:
              sc += 1;
            case Types.BIT:
            case Types.TINYINT:
              setInt(ordinal, ((Number)value).intValue(), sc + 1);
              break;
            case Types.BIGINT:
              setLong(ordinal, ((Number)value).longValue());
              break;
            case Types.FLOAT:
            case Types.DOUBLE:
              setDouble(ordinal, ((Number)value).doubleValue());
              break;
            case Types.REAL:
              setFloat(ordinal, ((Number)value).floatValue());
              break;
            default: sc = 0;
            }
          if (sc != 0) {
            break;
            }
          }
        if (value instanceof Timestamp) {
          String text = value.toString();
          int bTime = text.indexOf(' ');
          // A Timestamp bound as DATE keeps only the text before the first space.
          if (type == Types.DATE) {
            value = text.substring(0, bTime);
            }
          }
        setString(ordinal, value, type);
        break;
      case Types.CLOB:
        // A CLOB that is not an IDSLob falls through to the character cases.
        if (value instanceof IDSLob) {
           setClob(ordinal, (IDSLob)value);
           break;
           }
      case Types.CHAR:
      case Types.VARCHAR:
      case Types.LONGVARCHAR:
        // A String is encoded here only when encoder is set; otherwise it is sent in String form
        // below.
        if (encoder != null && value instanceof String) {
          try {
            byte[] valData;
            if (bom < 0 && notUnicode(ordinal)) {
              valData = ((String)value).getBytes();
            } else {
              valData = ((String)value).getBytes(encoder);
              type ^= bom&0x4000;
              }
            regCommon(ordinal, type);
            batch.addElement(valData);
          } catch (IOException e) { onException(e); }
          break;
          }
        if (value instanceof InputStream) {
          setStream(ordinal, value, 0, type, 1);
          break;
          }
        if (value instanceof Reader) {
          setStream(ordinal, value, 0, type, 3);
          break;
          }
        setString(ordinal, value, type);
      }
    }

  /**
  * A PreparedStatement accepts a generic value to be processed according to
  * the default type
  *
  * @param ordinal is the parameter index on the prepared string.
  * @param value is a generic value to be processed based on the type.
  */

  public void setObject(int ordinal, Object value) throws SQLException {
    if (value instanceof String) {setString (ordinal, (String)  value); }
    else if (value instanceof BigDecimal) {
      setBigDecimal(ordinal, (BigDecimal)value);
    } else if (value instanceof Boolean) {
      setBoolean   (ordinal, ((Boolean)   value).booleanValue());
    } else if (value instanceof Byte)     {
      setByte      (ordinal, ((Byte)      value).byteValue());
    } else if (value instanceof Short)    {
      setShort     (ordinal, ((Short)     value).shortValue());
    } else if (value instanceof Integer)  {
      setInt(ordinal,        ((Integer)   value).intValue());
    } else if (value instanceof Long)     {
      setLong      (ordinal, ((Long)      value).longValue());
    } else if (value instanceof Float)    {
      setFloat     (ordinal, ((Float)     value).floatValue());
    } else if (value instanceof Double)   {
      setDouble    (ordinal, ((Double)    value).doubleValue());
    } else if (value instanceof byte[] )  {
      setBytes(ordinal, (byte[]) value);
    } else if (value instanceof Blob ) {
      setBlob(ordinal, (Blob) value);
    } else if (value instanceof Clob ) {
      setClob(ordinal, (Clob) value);
    } else if (value instanceof Ref )   {
      setRef(ordinal, (Ref)value);
    } else if (value instanceof Array )   {
      setArray(ordinal, (Array)value);
    } else if (value instanceof Date)  {
      setDate(ordinal, (Date)value);
    } else if (value instanceof Time)  {
      setTime(ordinal, (Time)value);
    } else if (value instanceof Timestamp)  {
      setTimestamp(ordinal, (Timestamp)value);
    } else {
      setObject(ordinal, value, Types.OTHER);
      }
    }

  /**
  * A prepared command can carry out any SQL.  If a statement delivers a
  * ResultSet, it is cached as part of the temporary context of the IDSStatement
  * instance; retrieve it via getResultSet.
  */

  public boolean execute() throws SQLException {
    // Once addBatch has been called, the rows are only sent by executeBatch.
    if (nBatch > 0) { throw new SQLException("Must call executeBatch"); }
    if (resultSet != null) resultSet.close();
    execute(0);
    return(updateCount < 0);
    }

  protected void execute(int sc) throws SQLException {
    int at;
    int command;
    try {
      synchronized(lock) {
        at = 0;
        // Parameters are framed by 154 and 26. With none set, only the execute command goes out.
        if (size != 0) {
          request(POST|INFO|BATCH);
          while (at < size) {
            request((command = reg[at++]));
            at = sendParam(at, command);
            }
          request(EXEC|sc);
          request(INFO|BATCH);
        } else {
          request(EXEC|sc);
          }
        // the server asks for each stream it needs by number
        while(!verify(204)) {
          at = readInt();
          IDSStream it = (IDSStream)streams.elementAt(at-1);
          it.sendData();
          }
        updateCount = readInt();
        // A negative update count marks a result set.
        resultSet = updateCount < 0 ? new IDSResultSet(this) : null;
        }
    } catch (IOException e) { onException(e);
    } finally {
      // The registry is cleared even on failure, so every parameter must be set again before the
      // next execute.
      clearBatch();
      }
    }

  private int sendParam(int at, int command) throws IOException {
    Object stash;
    int code = reg[at++];
    sendInt(code);
    sendInt(reg[at++]);
    // A negated column means one extra int follows. The column made positive again is the stream
    // slot number.
    if (code < 0) {
      sendInt(reg[at++]);
      code = -code;
    } else if (command == (POST|INFO|OUT)) {
      sendInt(reg[at++]);
      return(at);
      }
    stash = batch.elementAt(0);
    batch.removeElementAt(0);
    if (stash instanceof String) {
      sendArray((String)stash);
    } else if (stash instanceof byte[] || stash == null) {
      sendArray((byte[])stash);
    } else {
      // setSize pads with nulls so the slot for a higher parameter number can be set directly.
      if (streams.size() < code) { streams.setSize(code); } //revise length
      streams.setElementAt(stash, code-1);
      }
    return(at);
    }

  /**
  * A PreparedStatement accepts another set of host variables to supply as the
  * next translation of a prepared SQL statement (for executeBatch later).
  */

  public void addBatch() throws SQLException {
    regInt(EXEC|BATCH);
    nBatch++;
    }

  /**
  * A PreparedStatement accepts a Reader to populate a character field.
  *
  * @param ordinal is the parameter index on the prepared string.
  * @param in is a Reader for the character data.
  * @param length is the expected number of characters.
  */

  public void setCharacterStream(int ordinal, Reader in, int length)
                                                         throws SQLException {
    setStream(ordinal, in, length, Types.LONGVARCHAR, 3);
    }

  public void setRef(int ordinal, Ref value) throws SQLException {
    if (value == null) {
      setNull(ordinal, Types.REF);
    } else {
      throw noSupport(2);
      }
    }

  public void setBlob(int ordinal, Blob value) throws SQLException {
    if (value == null) {
      setNull(ordinal, Types.BLOB);
    } else {
      regCommon(ordinal, Types.BLOB);
      batch.addElement(((IDSLob)value).raw);
      }
    }

  public void setClob(int ordinal, Clob value) throws SQLException {
    if (value == null) {
      setNull(ordinal, Types.CLOB);
    } else {
      regCommon(ordinal, Types.CLOB);
      batch.addElement(((IDSLob)value).raw);
      }
    }

  public void setArray(int ordinal, Array value) throws SQLException {
    if (value == null) {
      setNull(ordinal, Types.ARRAY);
    } else {
      throw noSupport(1);
      }
    }

  public ResultSetMetaData getMetaData() throws SQLException {
    // null until an execute has produced a result set.
    if (resultSet == null) { return(null); }
    return(resultSet.getMetaData());
    }

  /**
  * The Calendar supplies the time zone.
  */

  public void setDate(int ordinal, Date value, Calendar cal) throws SQLException
  {
    setString(ordinal, convert(value, cal, 0), Types.DATE);
    }

  /**
  * The Calendar supplies the time zone.
  */

  public void setTime(int ordinal, Time value, Calendar cal) throws SQLException
  {
    setString(ordinal, convert(value, cal, 1), Types.TIME);
    }

  /**
  * The Calendar supplies the time zone.
  */

  public void setTimestamp(int ordinal, Timestamp value, Calendar cal)
                                                         throws SQLException {
    setString(ordinal, convert(value, cal, 2), Types.TIMESTAMP);
    }

  /**
  * The default time zone applies when param cal is null.
  */

  private static String[] jdbcPat = {"yyyy-MM-dd", "HH:mm:ss",
                                     "yyyy-MM-dd HH:mm:ss.SSS"};

  public static String convert(java.util.Date value, Calendar cal, int which) {
    if (value == null) { return(null); }
    // Builds a new formatter per call, and cal only lends its time zone. which selects 0 date, 1
    // time, 2 timestamp.
    DateFormat format = new SimpleDateFormat(jdbcPat[which], Locale.US);
    if (cal != null) { format.setTimeZone(cal.getTimeZone()); }
    return(format.format(value));
    }

  public static long convert(String value, Calendar cal, int which)
                                                         throws SQLException {
    String pat = jdbcPat[which];
    // A shorter fraction is padded with zeros, so ".5" reads as 500 ms, and a longer one cut to
    // milliseconds; timestamp text with no fraction cuts the pattern to its length.
    if (which == 2 && value.length() != 23) {
      if (value.length() > 20) { value = (value + "00").substring(0, 23); }
      else { pat = pat.substring(0, value.length()); }
      }
    DateFormat format = new SimpleDateFormat(pat, Locale.US);
    if (cal != null) { format.setTimeZone(cal.getTimeZone()); }
    try {
      return(format.parse(value).getTime());
    } catch (Exception e) { throw new SQLException("Invalid date or time format"); }
    }

  /**
  * The type name is ignored.
  */

  public void setNull(int ordinal, int type, String typeName)
                                                         throws SQLException {
    setNull(ordinal, type);
    }

  /**
  * Release the active streams and reset base for next batch execution.
  */

  public void clearBatch() throws SQLException {
    super.clearBatch();
    size = nBatch = 0;
    }

  public int[] executeBatch() throws SQLException {
    // Head of a chain that verify appends row errors to. The first chained error is thrown only
    // after all rows are sent and the registry is cleared.
    SQLException err = new SQLException();
    int[] ret = new int[nBatch];
    int at = 0;
    int go;
    int atRet = 0;

    // With no rows, nothing is sent and an empty array returns.
    if (nBatch == 0) { return(ret); }
    try {
      synchronized(lock) {
        int ct = 0;
        request(POST|INFO|BATCH);
        while (nBatch > 0) {
          streams.removeAllElements();
          // send rows until one of them carries a stream
          while(at < size) {
            request((go = reg[at++]));
            if (go != (EXEC|BATCH)) {
              at = sendParam(at, go);
              continue; }
            ct++;
            // A row carrying a stream ends the chunk. Slots are keyed by parameter number and
            // cleared per chunk, so the next row would overwrite them before the server asks.
            if (streams.size() > 0) {
              break;
              }
            }
          nBatch -= ct;
          // The closing 26 goes only after the last chunk.
          if (nBatch == 0) { request(INFO|BATCH); }
          go = verify(ret, atRet, ct, err);
          atRet += ct;
          // A positive result means the server wants streams. The count read afterwards belongs go
          // rows back from the chunk's end: with atRet 6 and go 1 it lands in ret[5].
          if (go > 0) {
            do {
              int bp = readInt();
              IDSStream it = (IDSStream)streams.elementAt(bp-1);
              it.sendData();
            } while (!verify(204));
            ret[atRet-go] = readInt();
            }
          ct = 0;
          }
        }
    } catch (IOException e) {
      onException(e);
    } finally {
      clearBatch();
      }
    if ((err = err.getNextException()) != null) { throw counts(err, ret); }
    return(ret);
    }

  public void setAsciiStream(int ordinal, InputStream in, long length)
                                                         throws SQLException {
    setAsciiStream(ordinal, in, (int)length);
    }

  public void setAsciiStream(int ordinal, InputStream in) throws SQLException {
    setAsciiStream(ordinal, in, 0);
    }

  public void setBinaryStream(int ordinal, InputStream in, long length)
                                                         throws SQLException {
    setBinaryStream(ordinal, in, (int)length);
    }

  public void setBinaryStream(int ordinal, InputStream in) throws SQLException {
    setBinaryStream(ordinal, in, 0);
    }

  public void setCharacterStream(int ordinal, Reader in, long length)
                                                         throws SQLException {
    setCharacterStream(ordinal, in, (int)length);
    }

  public void setCharacterStream(int ordinal, Reader in) throws SQLException {
    setCharacterStream(ordinal, in, 0);
    }

  public void setURL(int ordinal, URL value) throws SQLException { throw noSupport(0); }
  public void setBlob(int ordinal, InputStream in) throws SQLException { throw noSupport(0); }
  public void setBlob(int ordinal, InputStream in, long length) throws SQLException { throw noSupport(0); }
  public void setClob(int ordinal, Reader in) throws SQLException { throw noSupport(0); }
  public void setClob(int ordinal, Reader in, long length) throws SQLException { throw noSupport(0); }
  public ParameterMetaData getParameterMetaData() throws SQLException { throw noSupport(0); }
  public void setRowId(int ordinal, RowId value) throws SQLException { throw noSupport(0); }
  public void setNString(int ordinal, String value) throws SQLException { throw noSupport(0); }
  public void setNCharacterStream(int ordinal, Reader in) throws SQLException { throw noSupport(0); }
  public void setNCharacterStream(int ordinal, Reader in, long length) throws SQLException { throw noSupport(0); }
  public void setNClob(int ordinal, NClob value) throws SQLException { throw noSupport(0); }
  public void setNClob(int ordinal, Reader in) throws SQLException { throw noSupport(0); }
  public void setNClob(int ordinal, Reader in, long length) throws SQLException { throw noSupport(0); }
  public void setSQLXML(int ordinal, SQLXML value) throws SQLException { throw noSupport(0); }
}

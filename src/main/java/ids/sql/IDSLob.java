package ids.sql;

import java.io.IOException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;

//-------------------- public class IDSLob -----------------------------

/**
* Implementation of a large object that holds a BLOB or CLOB. Methods in this
* class can retrieve data or can update data held in a single LOB column.
* Operations on an IDSLob instance are immediate, consuming a single network
* round-trip per call.
*/

public class IDSLob extends IDSSocket implements Blob, Clob {

  /**
  * The raw LOB descriptor; its tail also encodes the current length.
  */

  protected byte[] raw;
  /**
   * Cached length. put keeps it equal to the descriptor tail, so length() costs no round-trip.
   */
  protected long size;
  protected int xLOB; // base of the request code for updates
  protected int info; // column flags; 0x200 marks Unicode data

  /**
   * Accepts only a descriptor longer than four bytes whose last byte is at least 4. Null, shorter
   * or other input throws "Foreign LOB data".
   */
  protected IDSLob(IDSStatement who, byte[] lobID, int xl, int colInfo)
                                                          throws SQLException
  {
    super(who.conn, 4096, true);
    raw = lobID;
    if (lobID != null) {
      int trim = lobID.length;
      if (trim > 4 && lobID[trim-1] >= 4) {
        // The four bytes before the last one hold the length, most significant first. A tail of 00
        // 01 11 70, then the final byte, gives a size of 70000.
        size = ((lobID[trim-2] & 0xFF) +
                ((lobID[trim-3] & 0XFF) << 8) +
                ((lobID[trim-4] & 0XFF) << 16) +
                (lobID[trim-5] << 24));
        xLOB = xl;
        info = colInfo;
        open = true;
        return;
        }
      }
    throw new SQLException("Foreign LOB data");
    }

  protected void close() throws SQLException {
    try {
      synchronized(lock) {
        if (open) {
          if (lock.open) {
            request(BLOB|CLOSE);
            sendArray(raw);
            // open is cleared before the reply is checked, so a failed verify still leaves the LOB
            // closed. Nothing is sent once the connection itself is closed.
            open = false;
            verify(0);
            }
          }
        }
    } catch (IOException e) {
      onException(e);
      }
    }

  /**
  * Generate SQLException message for index out of range.
  */

  protected void badIndex(String which) throws SQLException {
    throw new SQLException(which + " parameter < 1");
  }

  /**
  * Obtain some portion of the LOB, as bytes (req 192) or as a String
  * (req 200).
  */

  protected Object read(long where, int length, int req) throws SQLException {
    Object ret = null;

    if (where < 1) { badIndex("1st"); }
    try {
      synchronized(lock) {
        // req | 3 turns 192 into 195 and 200 into 203.
        request(req | DATA);
        sendArray(raw);
        sendInt((int)where);
        sendInt(length);
        verify(200);
        ret = readArray();
        if (req == CLOB) {
          // Text arrives as bytes. With bom negative and no 0x200 flag in info, the platform
          // default charset decodes it; otherwise decoder does.
          ret = (bom < 0 && (info & 0x200) == 0) ? new String((byte[])ret) :
              getString((byte[])ret, decoder);
          }
        }
    } catch (IOException e) { onException(e); }
    return(ret);
    }

  /**
  * Send bulk data associated with a setXXX operative.
  */

  protected void put(long where, Object update, int first, int items)
                                               throws SQLException,IOException {
    if (where < 1) { badIndex("1st"); }
    // A zero or negative count sends nothing. The shared empty array from truncate is the
    // exception, because it must still reach the server to cut the value.
    if (items < 1 && update != empty){ return; }
    synchronized(lock) {
      request(xLOB | PUT);
      sendArray(raw);
      sendInt((int)where);
      if (update instanceof byte[]) {
        sendArray((byte[])update, first, items);
      } else {
        String pSlice = ((String)update).substring(first, first+items);
        sendArray((bom < 0 && (info & 0x200) == 0) || (encoder == null) ?
                                                   pSlice.getBytes() : pSlice.getBytes(encoder));
        }
      verify(200);
      // where becomes the last position written: 5 items at position 10 cover 10 through 14.
      if (items > 0) { where += items-1; }
      // A write inside the value never shrinks size, but a truncate (no items) always sets it to
      // where. The tail is rewritten in the layout the constructor reads, so length() and the
      // descriptor sent by setBlob or setClob agree.
      if (size < where || items < 1) {
        int trim = raw.length;
        size = where;
        raw[trim-5] = (byte) (size >> 24);
        raw[trim-4] = (byte) (size >> 16);
        raw[trim-3] = (byte) (size >> 8);
        raw[trim-2] = (byte) size;
        }
      }
    }

  /**
  * Find some pattern in the LOB.
  */

  protected long find(Object pattern, long where, int req) throws SQLException {
    long ret = -1;
    int test;

    if (where < 1) { badIndex("2nd"); }
    try {
      synchronized(lock) {
        request(req);
        sendArray(raw);
        sendInt((int)where);
        // A LOB pattern is sent as its descriptor, a String is encoded the same way put encodes
        // it, and a byte[] goes as is.
        if (pattern instanceof IDSLob) {
          pattern = ((IDSLob)pattern).raw;
        } else if (pattern instanceof String) {
          pattern = (bom < 0 && (info&0x200) == 0) || (encoder == null) ?
                                              ((String)pattern).getBytes() :
                                              ((String)pattern).getBytes(encoder);
          }
        sendArray((byte[])pattern);
        verify(200);
        // A zero reply means no match, which is reported as -1.
        if ((test = readInt()) != 0) {
          ret = test;
          }
        }
    } catch (IOException e) { onException(e); }
    return(ret);
    }

  /**
  * Retrieve the current length of the LOB value, in bytes or characters.
  */

  public long length() throws SQLException { return(size); }

  /**
  * Extracts some portion of the LOB as a byte array.
  *
  * @param pos indicates the starting byte within the LOB.
  * @param length is the maximum number of bytes to be retrieved.
  *
  * @return the bytes retrieved.
  */

  public byte[] getBytes(long pos, int length) throws SQLException {
    return((byte[])read(pos, length, BLOB));
    }

  /**
  * Obtain a standard InputStream to read the value held in the LOB.
  */

  public java.io.InputStream getBinaryStream() throws SQLException {
    return(new IDSStream(this, BLOB));
    }

  /**
  * Find some byte array pattern inside the LOB value.
  *
  * @param pattern is the desired pattern to seek.
  * @param pos is the byte position to start the search.
  */

  public long position(byte[] pattern, long pos) throws SQLException {
    return(find(pattern, pos, 193));
    }

  /**
  * Find some pattern inside the LOB value.
  *
  * @param pattern is the desired pattern as a BLOB instance.
  * @param pos is the byte position to start the search.
  */

  public long position(java.sql.Blob pattern, long pos) throws SQLException {
    return(find(pattern, pos, 194));
    }

  /**
  * Extracts some portion of the LOB value as a String object.
  *
  * @param pos indicates the starting character within the LOB value.
  * @param length is the maximum number of characters to be retrieved.
  *
  * @return a String object holding the characters retrieved.
  */

  public String getSubString(long pos, int length) throws SQLException {
    return((String)read(pos, length, CLOB));
    }

  /**
  * Obtain a standard Reader to read the LOB value.
  */

  public java.io.Reader getCharacterStream() throws SQLException {
    // Decodes the character-mode byte stream with decoder, or with the platform default charset
    // when decoder is null.
    java.io.InputStream ret = getAsciiStream();
    if (decoder != null) {
      try {
        return(new java.io.InputStreamReader(ret, decoder));
      } catch (IOException oops) {
        onException(oops);
        }
      }
    return(new java.io.InputStreamReader(ret));
    }

  /**
  * Obtain an InputStream to read the LOB value as character data.
  */

  public java.io.InputStream getAsciiStream() throws SQLException {
    return(new IDSStream(this, CLOB));
    }

  /**
  * Find some pattern inside the LOB value.
  *
  * @param pattern is a String providing the desired pattern.
  * @param pos is the character position to start the search.
  */

  public long position(String pattern, long pos) throws SQLException {
    return(find(pattern, pos, 201));
    }

  /**
  * Find some pattern inside the LOB value.
  *
  * @param pattern is the desired pattern as a CLOB instance.
  * @param pos is the byte position to start the search.
  */

  public long position(java.sql.Clob pattern, long pos) throws SQLException {
    return(find(pattern, pos, 202));
    }

  /**
  * Write some portion of a byte array over the existing LOB value.
  *
  * @param pos indicates the starting byte for the change.
  * @param bytes provides a buffer containing the replacement byte array.
  * @return the count of bytes copied to the LOB.
  */

  public int setBytes(long pos, byte[] bytes) throws SQLException {
    return(setBytes(pos, bytes, 0, bytes.length));
    }

  /**
  * Place a byte sub-array inside the LOB.
  */

  public int setBytes(long pos, byte[] bytes, int offset, int length)
                                                          throws SQLException {
    try {
      put(pos, bytes, offset, length);
    } catch (IOException oops) { onException(oops); }
    // Returns the requested count, not a count reported by the server.
    return(length);
    }

  /**
  * Cut the LOB at the given position by writing an empty array there.
  */

  public void truncate(long len) throws SQLException {
    // put rejects positions below 1, so truncate(0) throws; otherwise the length becomes len.
    setBytes(len, empty);
    }

  /**
  * Write some portion of a String over the existing LOB value.
  *
  * @param pos indicates the starting character for the change.
  * @param str provides a String object containing the replacement.
  * @return the count of characters copied to the LOB.
  */

  public int setString(long pos, String str) throws SQLException {
    return(setString(pos, str, 0, str.length()));
    }

  /**
  * Place a portion of a String inside the LOB.
  */

  public int setString(long pos, String str, int offset, int length)
                                                          throws SQLException {
    try {
      put(pos, str, offset, length);
    } catch (IOException oops) { onException(oops); }
    return(length);
    }

  /**
  * Release the LOB; the server lets go of it (192).
  */

  public void free() throws SQLException { close(); }

  public java.io.InputStream getBinaryStream(long pos, long length) throws SQLException {
    throw noSupport(0);
    }

  public java.io.Reader getCharacterStream(long pos, long length) throws SQLException {
    throw noSupport(0);
    }

  public java.io.OutputStream setBinaryStream(long pos) throws SQLException {
    throw noSupport(0);
    }

  public java.io.OutputStream setAsciiStream(long pos) throws SQLException {
    throw noSupport(0);
    }

  public java.io.Writer setCharacterStream(long pos) throws SQLException {
    throw noSupport(0);
    }
}

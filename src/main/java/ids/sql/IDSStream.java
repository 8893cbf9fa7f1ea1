/*
 * Moves column data between a statement's socket and its callers in both directions. sendData
 * uploads an InputStream, or a Reader through StreamBuf when type is 3, in chunks of at most 64
 * KiB. The read methods go through fill, which serves the buffer and, once it is empty, loads the
 * next chunk from the socket, from a LOB at a running offset, or from the StreamBuf. iMax is the
 * byte limit still remaining and shrinks as the buffer is consumed. An optional hex mode turns
 * each byte into two uppercase hex digits.
 */
package ids.sql;

import ids.net.Socket;
import ids.net.StreamBuf;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

public class IDSStream extends InputStream {

    protected IDSSocket stmt;
    protected InputStream in;
    protected int type;
    protected boolean hex;

    protected StreamBuf sBuf; // Only if type == 3.
    private byte[] iBuf;
    /**
     * iPos..iEnd is the unread part of iBuf, and iMax is counted from the start of the buffer. For
     * a LOB, oMax is its total size, so oMax - iMax is the LOB offset of the buffer start.
     */
    private int iPos, iEnd, iMax, oMax;
    private IDSLob lob;
    private int xLOB;

    private static byte[] hexTable = Socket.newBytes("0123456789ABCDEF");

   protected
    IDSStream (IDSStatement stmt, InputStream in, int iMax, int type) {
        this.stmt = stmt;
        this.in = in;
        this.type = type & 3;
        // A limit of zero or below means no limit.
        this.iMax = iMax > 0 ? iMax : Integer.MAX_VALUE;
      }

    protected
     IDSStream (IDSStatement stmt, byte[] iBuf, int iMax, int type) {
        this.stmt = stmt;
        this.type = type & 3;
        this.iMax = iMax > 0 ? iMax : iBuf.length;
        // Bit 4 of type asks for hex: each byte becomes its high digit then its low digit, filled
        // from the end, e.g. {0x3C, 0x0F} becomes "3C0F".
        if (hex = (type & 4) != 0) {
          int len = iBuf.length, n;
          byte[] data = new byte[(n = len * 2)];
          while (n > 0) { int b = iBuf[--len] & 0xff;
            data[--n] = hexTable[b & 0xf];
            data[--n] = hexTable[b >> 4];
          }
          iBuf = data;
        }
        this.iBuf = iBuf;
        iPos = 0;
        iEnd = iBuf.length;
      }

    protected
     IDSStream (IDSStatement statement, Reader reader, String charset, int iMax)
     throws SQLException {
        this (statement, (InputStream)null, iMax, 3);
        // Characters from the reader are encoded with the given charset, and a failure goes to the
        // statement's onException.
        try { sBuf = new StreamBuf (reader, charset); }
       catch (IOException ioe) { statement.onException (ioe); }
    }

   protected
    IDSStream (IDSLob lob, int type) {
        this.lob = lob;
        stmt = lob;
        oMax = (int)lob.size; iMax = oMax;
        // The buffer holds at most 64 KiB and starts empty, so the first read calls fill, which
        // asks for offset 0.
        iBuf = new byte [iMax < 65536 ? iMax : 65536];
        xLOB = type;
      }

    /**
     * Each chunk is sent as a DATA request carrying a more flag, a 0xa0 size header and the bytes,
     * and is then flushed. A reply is awaited only after chunks that have more following, so the
     * reply to the last chunk is left to the caller. Sending stops at end of source, at
     * EOFException, or when iMax bytes have been sent.
     */
    protected void sendData() throws IOException, SQLException {
        boolean more; int size, read;
        int bLen = iMax < 65536 ? iMax : 65536;
        iBuf = new byte [type == 3 ? 0 : bLen];
        do {
          try {
            // Chunks never exceed the remaining limit, e.g. iMax 70000 sends 65536 bytes and then
            // 4464.
            if (bLen > iMax) bLen = iMax;
            if (type != 3) size = read = in.read (iBuf, 0, bLen);
            else {
              read = sBuf.read (bLen);
              size = sBuf.size();
              iBuf = sBuf.data();
            }
          }
         catch (EOFException eof) { read = size = 0; }
          if (size > 0) more = (iMax -= read) > 0;
          else { more = false; size = 0; }
          stmt.request (IDSSocket.POST|IDSSocket.DATA); stmt.sendInt (more ? 1 : 0);
          stmt.sendObj (0xa0, size);
          stmt.send (iBuf, 0, size);
          stmt.flushOutput();
          if (more) stmt.verify (0);
        } while (more);
    }

// Invoked when the buffer is underrun.
    protected int fill() throws IOException {
        int count;
        // Unread bytes are served first; only an empty buffer subtracts its consumed part from
        // iMax and reloads.
        if ((count = iEnd - iPos) != 0) return count;
        iMax -= iPos;
        iEnd = iPos = 0;

        if (type == 3) {
          sBuf.read (65536);
          iBuf = sBuf.data();
          iEnd = sBuf.size();
          return iEnd;
        }
        if (stmt == null)
          return 0;
        try {
          synchronized (stmt.lock) {
            if (lob == null)
              stmt.request (IDSSocket.DATA);
            else {
              // A LOB asks for data at offset oMax - iMax, e.g. 65536 after the first full chunk
              // of a larger LOB.
              stmt.request (xLOB | 4);
              stmt.sendArray (lob.raw);
              stmt.sendInt (oMax - iMax);
            }
            // Once the reply says nothing more follows, stmt is dropped, so later fills return 0
            // and close sends nothing.
            boolean more = stmt.verify (204);
            count = stmt.readInt();
            if (count <= 0)
              count = 0;
            else {
              int n = count;
              // In hex mode the buffer must hold twice the raw count. The raw bytes are read at
              // the front and expanded backwards, so no byte is overwritten before it has been
              // expanded.
              if (hex) count <<= 1;
              if (count > iBuf.length)
                iBuf = new byte [count];
              stmt.readBytes (iBuf, 0, n);
              iEnd = count;
// Expand the raw bytes in place, from the end, into hex digits.
              if (hex) {
                do { int b = iBuf[--n] & 0xff;
                  iBuf[--count] = hexTable[b & 0xf];
                  iBuf[--count] = hexTable[b >> 4];
                } while (count > 0);
                count = iEnd;
              }
            }
            if (!more)
              stmt = null;
          }
        }
       catch (SQLException sqle) { throw new IOException (sqle.getMessage()); }
        return count;
    }

    public synchronized int read() throws IOException {
        return fill() > 0 ? iBuf[iPos++] & 255 : -1;
     }

    public synchronized int read (byte[] dst, int off, int wMax)
     throws IOException {
        int count = fill();
        // Returns at most what is buffered, which may be fewer than wMax bytes.
        if (count <= 0)
          return -1;
        if (count > wMax)
          count = wMax;
        System.arraycopy (iBuf, iPos, dst, off, count);
        iPos += count;
        return count;
      }

    public int read (byte[] dst) throws IOException
     { return read (dst, 0, dst.length); }
 
    public void close() throws IOException {
        // Streams backed by a Reader and exhausted streams send nothing, and LOB streams skip the
        // CLOSE request and keep stmt.
        if (stmt == null || type == 3)
          return;
        if (lob == null)
        synchronized (stmt.lock) {
          stmt.request (IDSSocket.CLOSE); stmt = null;
        }
      }
   
    public synchronized int available() {
        // Reports the larger of the remaining limit and the buffer end, minus the bytes already
        // read.
        return (iMax > iEnd ? iMax : iEnd) - iPos; }

    public long skip (long count) throws IOException {
        // Streams that are not LOBs skip by reading through the inherited InputStream.skip.
        if (lob == null)
          return super.skip (count);
        long avail;
        // Only LOB streams skip without reading. Skipping to or past the end drops the buffer, sets
        // iMax to 0 and returns the bytes that were available.
        if ((avail = available()) <= count) {

// End of stream reached.
            iMax = iEnd = iPos = 0;
            return avail;
           } else if (iEnd - iPos >= count) {
             // A skip that stays inside the buffer only moves iPos.
             iPos += (int)count;
           } else {
            // Past the buffer, the buffer is dropped and iMax lowered by what was read and skipped,
            // so the next fill requests a later offset.
            iMax -= iPos + (int)count;
            iEnd = iPos = 0;
          }
        return count;
     }

}

/*
 * Reads SSL 3.0 records from an underlying stream and exposes their plaintext as a buffered
 * InputStream, with helpers for big-endian integers and length-prefixed arrays. ssl_read checks
 * each five-byte header and reads the body into eBuf. Once setCipher has run, it decrypts the body
 * into iBuf, strips padding and verifies the MAC using a per-record sequence number. Before that,
 * iBuf and eBuf are one array, so bodies land directly as plaintext. fill compacts iBuf and calls
 * ssl_read until enough bytes are buffered. Handshake records also feed the md5 and sha digests,
 * and alerts raise IOException.
 */
package ids.ssl;

import ids.security.Cipher;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

  public class SSLInputStream extends InputStream 
  {
    private InputStream sin;
    /**
     * Plaintext buffer; bytes from iPos up to iEnd are received but not yet consumed.
     */
    private byte[] iBuf;

    private int iPos;
    private int iEnd;

    private byte[] eBuf;


    private Cipher cipher;
    private byte[] key;
    private int pad;
    private MessageDigest md;
    private byte[] seq_num;
    private int mac_pad_size;
    private int hash_size;

    private MessageDigest md5;
    private MessageDigest sha;

    /**
     * Holds the last record header; bytes 3 and 4 are overwritten with the plaintext length before
     * the MAC is computed.
     */
    private byte [] head;

    private static final int LIMIT  = 16384;

    private static final int HEADER = 5;

    public SSLInputStream (InputStream sin, MessageDigest md5, MessageDigest sha) 
    {
      this.sin = sin;

      iBuf = eBuf = new byte[LIMIT + 128]; 
      iEnd = 0;
      iPos = 0;

      head = new byte[HEADER];

      this.md5 = md5; 
      this.sha = sha; 
    }

    public void setCipher (SSLContext cntxt) throws SSLException
    {
      // Only the first call takes effect. A separate eBuf is allocated so decryption reads from
      // and writes to different arrays, while iBuf keeps any plaintext already buffered.
      if (cipher == null)
      {
        cipher = cntxt.newCipher(false);
        key = cntxt.serverMacKey();
        md = cntxt.newMAC();
        pad = (cntxt.blockCipher())?cipher.blockSize(): 0;

        eBuf = new byte[LIMIT + 128];
        seq_num = new byte[8];

        // Number of pad_1 and pad_2 bytes hashed into the MAC: 48 with MD5, 40 otherwise.
        mac_pad_size = (cntxt.isMD5())?48:40;

        hash_size = cntxt.hash_size;
      }
    }

    public int getInfo (int what)
    {
      switch (what)
      {
        case 0: return iPos;
        case 1: return head[0];
        case 2:
        case 3: return iBuf[what - 2];
        default: return -1;
      }
    }

    /**
     * Hashes every byte consumed since offset, that is iBuf[offset .. iPos).
     */
    public void update (MessageDigest md, int offset) { md.update(iBuf, offset, iPos - offset); }


    private int ssl_read () throws IOException
    {
      if (head == null) return sin.read(iBuf, iEnd, iBuf.length - iEnd);

      int got = sin.read(head, 0, HEADER);

      // No header byte means end of stream, reported as -1 so that fill decides whether this is
      // allowed.
      if (got <= 0) return -1;

      for (int n; got < HEADER && (n = sin.read(head, got, HEADER - got)) > 0; got += n);

      int type = head[0] & 0xFF,
          size = ((head[3] & 0xFF) << 8) | (head[4] & 0xFF),
          left = size;

      // Accepts only record types 20 to 23 and version bytes 3, 0.
      if ((got < HEADER) || (head[0] < 20) || (head[0] > 23) || (head[1] != 3) || (head[2] != 0) || (size > LIMIT + 2048))
      {
        throw new IOException("SSL V3.0 record layer error");
      }

      // Without a cipher, the body is appended at iEnd of the shared array and is already
      // plaintext; with one, eBuf is refilled from 0.
      int pos = (iBuf == eBuf)?iEnd:0, 
          count = 0;

      if (left + pos > eBuf.length)
      {
        byte [] bb = eBuf;

        System.arraycopy(bb, 0, eBuf = new byte [left + pos], 0, pos);

        if (iBuf == bb) iBuf = eBuf;
      }

      while ((left -= count) > 0)
      {
        if ((count = sin.read(eBuf, pos, left)) <= 0)
        {
          throw new EOFException("Unexpected end of socket stream");
        }
        else pos += count;
      }

      if (cipher == null)
      {
        count = size;
      }
      else 
      {
        count = cipher.outBufferSize(size);

        if (count + iEnd > iBuf.length)
        {
          byte[] bb = iBuf;

          System.arraycopy(bb, 0, iBuf = new byte[count + iEnd], 0, iEnd);
        }

        cipher.crypt(eBuf, 0, size, iBuf, iEnd);

        // The last decrypted byte is the pad length and must be under the block size. E.g. block
        // size 8, size 40 and last byte 3 leave 36 bytes; a 20-byte hash then leaves 16 data
        // bytes.
        if (pad > 0)
        {
          int len = iBuf[iEnd + count - 1] & 0xFF;

          if (len >= pad) throw new IOException("SSL V3.0 padding error");

          count -= len + 1;
        }
      
        count -= hash_size;

        head[3] = (byte) (count >> 8);
        head[4] = (byte) count;

        // verify the record MAC
        md.update(key);
        md.update(SSLSocket.pad_1, 0, mac_pad_size);
        md.update(seq_num);

        // The current sequence number is hashed before the increment, so each record is checked
        // against the next number in order.
        increment(seq_num);

        md.update(head[0]);
        md.update(head, 3, 2);

        md.update(iBuf, iEnd, count);

        byte[] mac = md.digest();

        md.update(key);
        md.update(SSLSocket.pad_2, 0, mac_pad_size);

        // The outer hash covers key, pad_2 and the inner digest, and must equal the MAC bytes
        // stored right after the data.
        if (!equals(md.digest(mac), iBuf, iEnd + count)) throw new IOException("SSL V3.0 MAC error"); 
      }


      switch (type)
      {
        // Alert records end reading; the second alert byte selects the message.
        case 21: throw new IOException("SSL " + SSLSocket.whatProtocol(21, iBuf[iEnd + 1]));
        case 22: md5.update(iBuf, iEnd, count);
                 sha.update(iBuf, iEnd, count);
      }

      // count is the plaintext length appended at iEnd, and fill adds it to iEnd.
      return count;
    }

    public static boolean equals (byte [] expected, byte [] buf, int offset)
    {
      // Returns false when fewer than expected.length bytes follow offset; otherwise compares byte
      // by byte.
      if (expected.length > buf.length - offset) return false;

      for (int i = 0; i < expected.length; i++)
      {
        if (expected[i] != buf[offset++]) return false;
      }

      return true;
    }

    public static void increment (byte [] num)
    {
      // Big-endian 8-byte counter: a byte that wraps to 0 carries into the byte before it, e.g.
      // ..00 FF becomes ..01 00.
      if (++num[7] == 0)
      {
        if (++num[6] == 0)
        {
          if (++num[5] == 0)
          {
            if (++num[4] == 0)
            {
              if (++num[3] == 0)
              {
                if (++num[2] == 0)
                {
                  if (++num[1] == 0) ++num[0];
                }
              }
            }
          }
        }
      }
    }

    public int read (int len) throws IOException
    {
      int pos, res;

      fill(len);

      // Consumes len bytes and builds an unsigned big-endian value for lengths 1 to 4. The cases
      // fall through, so bytes 01 02 with len 2 give 258.
      res = iBuf[(pos = (iPos += len) - 1)] & 0xFF;

      len--;

      switch (len)
      {
        default:

          if (len < 0) break;

          res |= (iBuf[pos - 3] & 255) << 24;

        case 2: res |= (iBuf[pos - 2] & 255) << 16;

        case 1: res |= (iBuf[pos - 1] & 255) << 8;

        case 0:
      }

      return res;
    }
    
    public void readBytes (byte [] buffer, int pos, int len) throws IOException
    {
      int read;

      if (len <= 0) return;

      do
      {
        // fill(1) returns the number of bytes buffered from iPos, which is at least one, or throws
        // EOFException; at most len of them are copied per pass.
        if ((read = fill(1)) > len) read = len;
        
        System.arraycopy(this.iBuf, iPos, buffer, pos, read);
        
        iPos += read;
        
        pos += read;
        
        len -= read;
      
      } while (len > 0);

    }
    
    public byte [] readBytes (int len) throws IOException
    {
      byte [] res = new byte [len];

      readBytes(res, 0, len);

      return res;
    }

    public byte [] readArray (int len) throws IOException
    {
      // The array length comes first as a len-byte prefix, e.g. readArray(2) on 00 05 returns the
      // next 5 bytes.
      byte [] res = new byte [len = read(len)];

      readBytes(res, 0, len);

      return res;
    }

    public int fill (int num) throws IOException
    {
      boolean chk = (num == 0);   // 0 - end of stream is allowed, -1 is returned

      if (chk) num = 1;

      int size;
    
      // When fewer than num bytes are buffered, the unread bytes move to the front so that records
      // append after them. num then drops by what was already there, and by each record's
      // plaintext length, until it is covered.
      if ((size = iEnd - iPos) < num)
      {
        System.arraycopy(iBuf, iPos, iBuf, 0, size);
      
        iEnd -= iPos;
      
         iPos = 0;

        while ((num -= size) > 0)
        {
          if ((size = ssl_read()) < 0)
          {
            // Only fill(0) tolerates end of stream.
            if (chk) return -1;

            throw new EOFException("Unexpected end of socket stream");
          }
          else iEnd += size;
        }

        // iEnd equals the number of bytes available, because iPos is now 0.
        return iEnd;
      }
      else return size;
    }

    public int read () throws IOException
    {
      return (fill(0) > 0)?(iBuf[iPos++] & 0xFF):-1;
    }
  
    public int read (byte[] b, int off, int len) throws IOException
    {
      int size;
    
      // Returns at most the bytes already buffered, reading more records only when none are
      // buffered.
      if ((size = fill(0)) <= 0) return -1;
    
      if (size > len) size = len;
    
      System.arraycopy(iBuf, iPos, b, off, size);
    
       iPos += size;
    
      return size;
    }

    public int read (byte[] b) throws IOException { return read(b, 0, b.length); }

    public void close () throws IOException { sin.close(); }

    /**
     * Counts only buffered plaintext, not bytes still waiting in the underlying stream.
     */
    public int available () { return (iEnd - iPos); } 
  }

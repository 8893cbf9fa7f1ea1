/*
 * Runs the client side of an SSL 3.0 handshake over a pair of raw streams, then acts as the output
 * stream for the secured connection. Outgoing bytes collect in buf: begin and end frame handshake
 * messages there and feed them into the shared MD5 and SHA handshake hashes, and send wraps the
 * buffer in one record. Once finish has set up the write cipher, send adds a MAC and padding and
 * encrypts the record. The shared SSLContext holds the negotiated suite and keys, and the input
 * stream reads records with the same context.
 */
package ids.ssl;

import ids.security.ASN1InputStream;
import ids.security.Cipher;
import ids.security.RSA;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

  /**
   * SSL 3.0 (RFC 6101) over raw streams: the constructor runs the client handshake, after which
   * getInputStream reads records and this stream writes them (flush sends what is buffered).
   * The server's RSA key comes from the context's key class, else from the Certificate message,
   * which holds the ASN.1 SEQUENCE of n and e in place of an X.509 certificate.
   */
  public class SSLSocket extends OutputStream
  {
    /**
     * Fixed pads for the SSL 3.0 MAC and Finished hashes; MD5 uses all 48 bytes and SHA uses the
     * first 40.
     */
    public static final byte[] pad_1 = new byte[48], pad_2 = new byte[48];

    static
    {
      Arrays.fill(pad_1, (byte) 0x36);
      Arrays.fill(pad_2, (byte) 0x5C);
    }

    /**
     * Indexed by the mapping in whatProtocol rather than by the raw alert code.
     */
    private static final String[] alerts =
    {
      "close notify", "unexpected message", "bad record MAC", "decompression failure", "handshake failure",
      "no certificate", "bad certificate", "unsupported certificate", "certificate revoked",
      "certificate expired", "certificate unknown", "illegal parameter"
    };

    protected static final SecureRandom random = new SecureRandom();

    /**
     * Largest plaintext put in one record (2^14 bytes); buf is flushed as a record when it fills.
     */
    private static final int LIMIT = 16384;

    protected SSLContext ctx;
    protected SSLInputStream in;
    private OutputStream out;
    private MessageDigest md5, sha, mac;
    private Cipher cipher;
    /**
     * Write-side sequence number; finish resets it to eight zero bytes.
     */
    private byte[] seq_num;

    protected byte[] cr = new byte[32], sr = new byte[32];   // client and server random
    protected byte[] buf = new byte[LIMIT];
    protected int count;
    protected int type;   // of the last handshake message read

    public static String whatProtocol (int type, byte code)
    {
      // Codes below 40 map to their tenths when divisible by ten (0 to 0, 30 to 3), and other
      // codes map to code - 36 (41 to 5, 47 to 11); all others give -1.
      int i = (code < 40)?((code % 10 == 0)?code / 10: -1): code - 36;

      if (type != 21) return "record type " + type;

      return "alert: " + ((i >= 0 && i < alerts.length)?alerts[i]: "" + code);
    }

    private SSLSocket (InputStream in, OutputStream out, SSLContext ctx) throws SSLException
    {
      // These MD5 and SHA objects are handed to the input stream and are also updated by end, so
      // both share one pair of handshake hashes.
      this.in = new SSLInputStream(in, md5 = SSLContext.digest("MD5"), sha = SSLContext.digest("SHA"));
      this.out = out;
      this.ctx = ctx;
    }

    /** The server side's streams; the subclass runs the handshake. */
    protected SSLSocket (InputStream in, OutputStream out) throws SSLException
    {
      this(in, out, new SSLContext());

      ctx.server = true;
    }

    public SSLSocket (SSLContext cntxt, InputStream in, OutputStream out) throws IOException
    {
      this(in, out, new SSLContext(cntxt));

      RSA rsa = (ctx.keyClass != null)?new RSA(ctx.keyClass): null;
      BigInteger p = null, g = null, ys = null;

      // ClientHello: version, random, empty session id, the offered suites with a 2-byte length,
      // and compression methods.
      int pos = begin(1);

      hello(cr);
      byte[] b = ctx.suites.toByteArray();
      put(b.length, 2);
      write(b);
      // Writes bytes 1 and 0: a count of one method, followed by method 0.
      put(0x100, 2);   // one compression method, null
      end(pos);
      send(22);
      out.flush();

      ASN1InputStream m = msg();

      if (type != 2 || m.read(2) != 0x300) throw new SSLException("SSL V3.0 server hello expected");

      m.readBytes(sr, 0, 32);
      // Skips the server's session id using its 1-byte length.
      m.skip(m.read(1));
      suite(m.read(2));

      if (ctx.authType() > 1) throw new SSLException("Unsupported cipher suite " + ctx.suiteName());

      for (m = msg(); type != 14; m = msg())
      {
        if (type == 11)
        {
          // Skips the 3-byte list length and 3-byte certificate length before the SEQUENCE of n
          // and e; a key from the key class takes priority.
          m.skip(6);
          m.getSequence();
          if (rsa == null) rsa = new RSA(new BigInteger(m.getIntBytes(true)), new BigInteger(m.getIntBytes(true)));
        }
        else if (type == 12)
        {
          // Parameters p, g and Ys each carry a 2-byte length; len counts only these bytes, and
          // the signature that follows is checked over cr, sr and them.
          b = m.readBytes(m.available());
          m = new ASN1InputStream(b);
          p = new BigInteger(1, m.readBytes(m.read(2)));
          g = new BigInteger(1, m.readBytes(m.read(2)));
          ys = new BigInteger(1, m.readBytes(m.read(2)));

          if (ctx.authType() == 1)
          {
            int len = b.length - m.available();

            rsa.update(cr);
            rsa.update(sr);
            rsa.update(b, 0, len);

            if (!rsa.verify(m.readBytes(m.read(2)))) throw new SSLException("Server key exchange not verified");
          }
        }
        else throw new SSLException("Unexpected handshake message " + type);
      }

      pos = begin(16);

      if (ctx.keyType() == 1)
      {
        // RSA premaster: 48 random bytes whose first two give version 3.0.
        random.nextBytes(b = new byte[48]);
        b[0] = 3;
        b[1] = 0;

        if (rsa == null) throw new SSLException("No server key");

        byte[] c = unsigned(rsa.pkcs1enc(b, 2));

        write(new byte[(rsa.getModulus().bitLength() + 7) / 8 - c.length]);   // left-padded to the modulus length
        write(c);
      }
      else
      {
        // x has at most bitLength(p) - 1 bits, so it is below p; the premaster is Ys^x mod p with
        // any sign byte removed.
        BigInteger x = new BigInteger(p.bitLength() - 1, random);

        putArray(unsigned(g.modPow(x, p)));
        b = unsigned(ys.modPow(x, p));
      }

      end(pos);
      send(22);
      // Keys must exist before finish switches ciphers, and check expects the server's Finished
      // under the "SRVR" label.
      keys(b);
      finish(true);
      check(false);
    }

    public InputStream getInputStream () { return in; }

    public OutputStream getOutputStream () { return this; }

    protected static byte[] unsigned (BigInteger v)
    {
      byte[] b = v.toByteArray();

      // Drops the sign byte from toByteArray: 255 gives {0, 0xFF}, which becomes {0xFF}, while
      // zero stays {0}.
      return (b[0] == 0 && b.length > 1)?Arrays.copyOfRange(b, 1, b.length): b;
    }

    /** Starts a handshake message in the buffer; returns where its body starts. */
    protected int begin (int type) throws IOException
    {
      write(type);

      // Reserves three bytes for the length, which end fills in; the type byte sits at the
      // returned position - 4.
      return count += 3;
    }

    /** Ends the message begun at pos: sets its length and adds it to the handshake hashes. */
    protected void end (int pos)
    {
      int len = count - pos;

      buf[pos - 3] = (byte) (len >> 16);
      buf[pos - 2] = (byte) (len >> 8);
      buf[pos - 1] = (byte) len;

      // Hashes the type, length and body, e.g. 4 + 10 bytes for a 10-byte body.
      md5.update(buf, pos - 4, len + 4);
      sha.update(buf, pos - 4, len + 4);
    }

    protected void put (int value, int size) throws IOException
    {
      while (--size >= 0) write(value >> (size * 8));
    }

    protected void putArray (byte[] b) throws IOException
    {
      put(b.length, 2);
      write(b, 0, b.length);
    }

    /** Version 3.0, a fresh random (time first) and an empty session id. */
    protected void hello (byte[] rand) throws IOException
    {
      random.nextBytes(rand);
      int t = (int) (System.currentTimeMillis() / 1000);

      // Overwrites the first four random bytes with the Unix time in seconds, most significant
      // byte first.
      for (int i = 0; i < 4; i++) rand[i] = (byte) (t >> (24 - i * 8));

      put(0x300, 2);
      write(rand, 0, 32);
      write(0);
    }

    protected void suite (int code) throws SSLException { ctx.setCipherSuite((short) code); }

    /** Reads the next handshake message: sets type and returns the body. */
    protected ASN1InputStream msg () throws IOException
    {
      type = in.read(1);

      // getInfo(1) has to give 22, the handshake content type, before the 3-byte length and body
      // are read.
      if (in.getInfo(1) != 22) throw new SSLException("SSL V3.0 handshake message expected");

      return new ASN1InputStream(in.readBytes(in.read(3)));
    }

    protected void keys (byte[] pm) throws SSLException { ctx.makeKeys(pm, cr, sr); }

    private byte[] finished (boolean client) throws IOException
    {
      byte[] res = new byte[36];
      MessageDigest[] mds = {md5, sha};

      for (int i = 0; i < 2; i++)
      {
        MessageDigest md;

        // Works on clones so the running handshake hashes keep going for later messages.
        try { md = (MessageDigest) mds[i].clone(); }
        catch (CloneNotSupportedException e) { throw new SSLException(e.toString()); }

        int ps = 48 - i * 8;

        md.update((client)?"CLNT".getBytes(): "SRVR".getBytes());
        md.update(ctx.master);
        md.update(pad_1, 0, ps);

        // digest() also resets the clone, so it can be reused straight away for the outer hash
        // over master and pad_2.
        byte[] h = md.digest();

        md.update(ctx.master);
        md.update(pad_2, 0, ps);

        // MD5 fills bytes 0 to 15 and SHA fills bytes 16 to 35.
        System.arraycopy(md.digest(h), 0, res, i * 16, 16 + i * 4);
      }

      return res;
    }

    /** Sends change cipher spec, switches to the new keys and sends the Finished message. */
    protected void finish (boolean client) throws IOException
    {
      // The change cipher spec byte goes out before cipher is set, so it is sent unencrypted.
      write(1);
      send(20);

      cipher = ctx.newCipher(true);
      mac = ctx.newMAC();
      seq_num = new byte[8];

      int pos = begin(20);
      write(finished(client));
      end(pos);
      send(22);
      out.flush();
    }

    /** Reads the peer's change cipher spec and Finished message. */
    protected void check (boolean client) throws IOException
    {
      // Computed before reading the peer's messages, because the peer's Finished covers only what
      // came before it.
      byte[] f = finished(client);

      if (in.read(1) != 1 || in.getInfo(1) != 20) throw new SSLException("SSL V3.0 change cipher spec expected");

      in.setCipher(ctx);

      if (!Arrays.equals(msg().readBytes(36), f) || type != 20) throw new SSLException("SSL V3.0 finished mismatch");
    }

    /** Sends the buffer as one record of the given type. */
    protected void send (int type) throws IOException
    {
      int len = count, h = 0, pad = 0;

      count = 0;

      if (cipher != null)
      {
        h = ctx.hash_size;

        // Pad is 1 to blockSize, leaving room for the pad-length byte; e.g. len 10, h 20, block 8
        // gives 30 % 8 = 6, so pad = 2 and the record body is 32 bytes.
        if (ctx.blockCipher()) pad = cipher.blockSize() - (len + h) % cipher.blockSize();
      }

      byte[] rec = new byte[5 + len + h + pad];

      rec[0] = (byte) type;
      rec[1] = 3;
      // The version is 3.0 because rec[2] stays zero; the length covers data, MAC and padding.
      rec[3] = (byte) ((len + h + pad) >> 8);
      rec[4] = (byte) (len + h + pad);

      System.arraycopy(buf, 0, rec, 5, len);

      if (cipher != null)
      {
        // Uses this side's own write MAC secret.
        byte[] key = ctx.keys[ctx.server?1: 0];
        int ps = (ctx.isMD5())?48: 40;

        mac.update(key);
        mac.update(pad_1, 0, ps);
        mac.update(seq_num);
        SSLInputStream.increment(seq_num);
        mac.update((byte) type);
        // The MAC covers only the plaintext length, not the MAC or padding.
        mac.update((byte) (len >> 8));
        mac.update((byte) len);
        mac.update(rec, 5, len);

        byte[] d = mac.digest();

        mac.update(key);
        mac.update(pad_2, 0, ps);
        System.arraycopy(mac.digest(d), 0, rec, 5 + len, h);

        // The last pad byte holds the count of pad bytes before it; the others stay zero.
        if (pad > 0) rec[rec.length - 1] = (byte) (pad - 1);

        // Encrypts in place after the 5-byte header, which stays in clear.
        cipher.crypt(rec, 5, len + h + pad, rec, 5);
      }

      out.write(rec);
    }

    public void write (int b) throws IOException
    {
      // A full buffer is sent as an application-data record before the byte is stored.
      if (count == LIMIT) send(23);

      buf[count++] = (byte) b;
    }

    public void write (byte[] b, int off, int len) throws IOException
    {
      while (len > 0)
      {
        if (count == LIMIT) send(23);

        int n = Math.min(len, LIMIT - count);

        System.arraycopy(b, off, buf, count, n);

        count += n;
        off += n;
        len -= n;
      }
    }

    public void flush () throws IOException
    {
      // Only a non-empty buffer becomes an application-data record; the underlying stream is
      // flushed either way.
      if (count > 0) send(23);

      out.flush();
    }

    public void close () throws IOException { out.close(); }
  }

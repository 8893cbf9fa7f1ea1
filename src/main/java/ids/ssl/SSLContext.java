package ids.ssl;

import ids.security.Cipher;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

  /**
   * The suites a client offers and the key class it trusts; a copy made for each handshake also
   * holds the negotiated suite and keys (RFC 6101 6.1, 6.2.2).
   */
  public class SSLContext extends CipherSuite
  {
    private static SSLContext staticContext = new SSLContext();

    ByteArrayOutputStream suites = new ByteArrayOutputStream();   // codes, 2 bytes each
    String keyClass;

    boolean server;
    byte[] master;
    byte[][] keys;   // client, server: MAC secret 0/1, key 2/3, IV 4/5

    public SSLContext () {}

    SSLContext (SSLContext c) throws SSLException
    {
      suites = (c.suites.size() > 0)?c.suites: getDefaultContext().suites;
      keyClass = c.keyClass;
    }

    public void addCipherSuite (String name) throws SSLException
    {
      short code = new CipherSuite(name).getCode();

      suites.write(code >> 8);
      suites.write(code);
    }

    public void setKeyClass (String name) { keyClass = name; }

    /** The context an application sets up in code for ssl=k. */
    public static SSLContext getStaticContext () { return staticContext; }

    public static SSLContext getDefaultContext () throws SSLException
    {
      SSLContext c = new SSLContext();

      c.addCipherSuite("RSA_WITH_3DES_EDE_CBC_SHA");

      return c;
    }

    static MessageDigest digest (String name) throws SSLException
    {
      try { return MessageDigest.getInstance(name); }
      catch (GeneralSecurityException e) { throw new SSLException(e.toString()); }
    }

    // MD5(secret + SHA("A" + secret + r1 + r2)) + MD5(secret + SHA("BB" + ...)) + ...
    private static byte[] expand (byte[] secret, byte[] r1, byte[] r2, int len) throws SSLException
    {
      MessageDigest md5 = digest("MD5"), sha = digest("SHA");
      byte[] out = new byte[len + 16];

      for (int i = 0; i < len; i += 16)
      {
        for (int j = 0; j <= i / 16; j++) sha.update((byte) ('A' + i / 16));

        sha.update(secret);
        sha.update(r1);
        sha.update(r2);
        md5.update(secret);

        System.arraycopy(md5.digest(sha.digest()), 0, out, i, 16);
      }

      return Arrays.copyOf(out, len);
    }

    void makeKeys (byte[] pm, byte[] cr, byte[] sr) throws SSLException
    {
      master = expand(pm, cr, sr, 48);

      int h = hash_size, k = exportable?Math.min(5, key_size): key_size, v = exportable?0: iv_size;
      byte[] b = expand(master, sr, cr, 2 * (h + k + v));

      keys = new byte[6][];

      for (int i = 0, pos = 0; i < 6; pos += keys[i++].length)
      {
        keys[i] = Arrays.copyOfRange(b, pos, pos + ((i < 2)?h: (i < 4)?k: v));
      }

      if (exportable) for (int i = 2; i < 6; i++)
      {
        // final keys MD5(key + own random + other random), IVs MD5(own random + other random)
        MessageDigest md5 = digest("MD5");

        if (i < 4) md5.update(keys[i]);

        md5.update((i % 2 == 0)?cr: sr);
        md5.update((i % 2 == 0)?sr: cr);

        keys[i] = Arrays.copyOf(md5.digest(), (i < 4)?key_size: iv_size);
      }
    }

    /** The cipher for writing (true) or reading (false). */
    public Cipher newCipher (boolean write) throws SSLException
    {
      int s = (write == server)?1: 0;

      try { return new Cipher(cipherAlgorithm(), write, keys[2 + s], keys[4 + s]); }
      catch (GeneralSecurityException e) { throw new SSLException(e.toString()); }
    }

    /** The MAC secret of the reading side (the server's, on a client). */
    public byte[] serverMacKey () { return keys[server?0: 1]; }

    public MessageDigest newMAC () throws SSLException { return digest(macAlgorithm()); }
  }

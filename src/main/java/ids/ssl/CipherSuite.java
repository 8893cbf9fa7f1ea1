/*
 * Selects one of seventeen cipher suites, by name or by 16-bit code, from three parallel tables
 * that share one index. It then configures the inherited cipher spec from the part of the suite
 * name after "_WITH_". The chosen table position is kept in index; -1 marks an unset suite, and
 * for it the getters return 0 or null.
 */
package ids.ssl;

public class CipherSuite extends CipherSpec
{
  private int index;

  /**
   * These values match the low nibbles that authType extracts from ak_Codes.
   */
  public final static int ANONYMOUS = 0;
  public final static int RSA       = 1;
  public final static int ELGAMAL   = 3;

  private static final int TOTAL_SUITES = 17;

  private static String s_Names[] = 
  {
     "RSA_WITH_DES40_CBC_SHA",
     "RSA_WITH_DES_CBC_SHA",
     "RSA_WITH_3DES_EDE_CBC_SHA",
     "RSA_WITH_BLOWFISH_CBC_SHA",
     "DH_RSA_WITH_DES40_CBC_SHA",
     "DH_RSA_WITH_DES_CBC_SHA",
     "DH_RSA_WITH_3DES_EDE_CBC_SHA",
     "DH_RSA_WITH_BLOWFISH_CBC_SHA",
     "DH_anon_WITH_DES40_CBC_SHA",
     "DH_anon_WITH_DES_CBC_SHA",
     "DH_anon_WITH_3DES_EDE_CBC_SHA",
     "DH_anon_WITH_BLOWFISH_CBC_SHA",
     "DH_ELGAMAL_WITH_DES40_CBC_SHA",
     "DH_ELGAMAL_WITH_DES_CBC_SHA",
     "DH_ELGAMAL_WITH_3DES_EDE_CBC_SHA",
     "DH_ELGAMAL_WITH_BLOWFISH_CBC_SHA",
     "RSA_WITH_NULL_SHA"
  };

  /**
   * Entry i is the code of s_Names[i]; setCipherSuite(short) matches against it and getCode
   * returns it.
   */
  private static short s_Codes [] =
  {
    8, 9, 10, -249, 
    20, 21, 22, -248, 
     25, 26, 27, -255, 
    -253,  -252, -251, -250, 
     2
  };

  // high nibble - key type, low nibble - auth type
  private static byte ak_Codes [] = 
  {
    17, 17, 17, 17, 
    1, 1, 1, 1,
    0, 0, 0, 0,
    3, 3, 3, 3,
    17
  };

  protected void setCipherSuite (String name) throws SSLException
  {
    int count = TOTAL_SUITES;

    do
    {
      // Comparison ignores case; a name absent from the table ends in SSLException.
      if (name.equalsIgnoreCase(s_Names[TOTAL_SUITES - count]))
      {
        setCipherSuite(TOTAL_SUITES - count);
        return;
      }
    }
    while (--count != 0);

    throw new SSLException("Unknown cipher suite: " + name); 
  }

  protected void setCipherSuite (short code) throws SSLException
  {
    int count = TOTAL_SUITES;

    do
    {
      if (s_Codes[TOTAL_SUITES - count] == code)
      {
        setCipherSuite(TOTAL_SUITES - count);
        return;
      }
    }
    while (--count != 0);

    throw new SSLException("Unknown cipher suite."); 
  }

  private void setCipherSuite (int i) throws SSLException 
  { 
    String name;

    // Strips everything through "_WITH_", e.g. "RSA_WITH_DES40_CBC_SHA" yields "DES40_CBC_SHA";
    // index is set only after setCipherSpec succeeds.
    setCipherSpec((name = s_Names[i]).substring(name.indexOf("_WITH_") + 6));

    index = i;
  }

  public CipherSuite (String name) throws SSLException { setCipherSuite(name); }

  public CipherSuite (short code) throws SSLException { setCipherSuite(code); }

  public CipherSuite () { index = -1; }

  public short getCode () { return index == -1? (short)0: s_Codes[index]; }

  public String suiteName () { return index == -1? null: s_Names[index]; }

  /**
   * Example: entry value 17 is 0x11, giving auth type 1 and key type 1; value 3 gives auth type 3
   * and key type 0.
   */
  public int authType () { return index == -1? 0: ak_Codes[index] & 0xF; }

  public int keyType () { return index == -1? 0: (ak_Codes[index] >> 4); }
}

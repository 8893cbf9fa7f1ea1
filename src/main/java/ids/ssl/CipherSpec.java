/*
 * Resolves a cipher name to one row of a fixed attribute table and copies that row into public
 * fields for MAC, cipher kind, export flag and hash, key and IV sizes. setCipherSpec must succeed
 * before the accessors are used, since name stays null until then.
 */
package ids.ssl;

    public class CipherSpec
    {
      private String name;
      
      public byte mac;          // 1 - MD5, otherwise SHA
      public byte c_type;       // 0 - stream, 1 - block
      public boolean exportable;
      public byte hash_size;
      public byte key_size;
      public byte iv_size;

      private static final int TOTAL_SPECS = 6;

      /**
       * Six bytes per cipher, in the column order given below; row i belongs to c_Names[i].
       */
      private static byte c_Codes [] = 
      {
        // mac, stream, exportable, hash, key, iv - size 
        2, 0, 1, 20, 4, 8,  // NULL_SHA
        2, 1, 1, 20, 4, 8,  // BLOWFISH32_CBC_SHA
        2, 1, 1, 20, 8, 8,  // DES40_CBC_SHA
        2, 1, 0, 20, 8, 8,  // DES_CBC_SHA - not exportable
        2, 1, 0, 20, 24, 8, // 3DES_EDE_CBC_SHA - not exportable
        2, 1, 0, 20, 16, 8  // BLOWFISH_CBC_SHA - not exportable
      };

      private static String [] c_Names =
      {
        "NULL_SHA", "BLOWFISH32_CBC_SHA", "DES40_CBC_SHA", "DES_CBC_SHA", "3DES_EDE_CBC_SHA", "BLOWFISH_CBC_SHA"
      };

      protected void setCipherSpec (String upper) throws SSLException
      {
        int i, j, count = TOTAL_SPECS;

        upper = upper.toUpperCase();

        do
        {
          // i runs 0 to 5 as count falls from 6 to 1, and matching ignores case because the input
          // was uppercased; e.g. "des_cbc_sha" gives i = 3, j = 18 and key_size 8.
          if (upper.equals(c_Names[i = TOTAL_SPECS - count]))
          {
            j = i * 6;
  
            name = c_Names[i];
  
            mac = c_Codes[j++];
            c_type = c_Codes[j++];
            exportable = (c_Codes[j++] != 0);
            hash_size = c_Codes[j++];
            key_size = c_Codes[j++];
            iv_size = c_Codes[j];
  
            return;
          }
        }
        while (--count != 0);

        throw new SSLException("Unknown cipher: " + upper);
      }

      public boolean blockCipher () { return c_type == 1; }

      public boolean isMD5 () { return mac == 1; }

      public String cipherName () { return name; }

      /**
       * Takes the text before the first underscore, e.g. "3DES_EDE_CBC_SHA" gives "3DES".
       */
      public String cipherAlgorithm () { return name.substring(0, name.indexOf('_')); }

      public String macAlgorithm () { return (mac == 1)? "MD5": "SHA"; }
    }

/*
 * Signals SSL failures as an IOException that carries only a message.
 */
package ids.ssl;

import java.io.IOException;

  public class SSLException extends IOException
  {
    public SSLException (String msg) { super(msg); }
  }

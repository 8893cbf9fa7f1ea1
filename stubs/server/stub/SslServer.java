// Stand-in for the server side of the middleware server's SSL 3.0 handshake (RFC 6101), with the
// stand-in's own RSA key pair (generated once with the JDK's KeyPairGenerator). The record layer
// and the crypto are the driver's. It has no ElGamal key, so it never picks a DH_ELGAMAL suite.
package stub;

import ids.security.ASN1InputStream;
import ids.security.ASN1OutputStream;
import ids.security.RSA;
import ids.ssl.SSLException;
import ids.ssl.SSLSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

public class SslServer extends SSLSocket {
	public static final BigInteger N = new BigInteger("105gmpvzopa6ym0b0qodqwrmon9jwqjbqi0ozv3s2wyoeoieyb3h32h96cmhngdiy8z0kyzlv7w19ms1vyhqsp00ue33youfrtkexg7ylhtjmgnw0k0pmlefpxh0tx7jmbyt401m7ao0zgxp25e10bx760pvoetf3szr61vouypjat0fs7a17xl10ix15z4t8vrdia5", 36),
			D = new BigInteger("8q39rm20w5tznesvaoqhsgpmdyikv59jguvef8zfcmu05xklwvekyshnhta1wn97p9tbreiz09zflylj1vt0knti48xq8x8q6j83xa7l51u426amhl6dkpg75cnjnhdb0ldctyc5vrgwc6mfgc5novik770o1g2afgqpb7mycr6rj1u8t201sqo8ky4fxj51o2zz1t", 36);

	/** The public key as an ASN.1 SEQUENCE of the INTEGERs n and e (65537). */
	public static byte[] publicKey(BigInteger n) throws IOException {
		ASN1OutputStream a = new ASN1OutputStream();
		byte[] nb = n.toByteArray(), e = BigInteger.valueOf(65537).toByteArray();
		a.putSequence(ASN1OutputStream.getIntSize(nb) + ASN1OutputStream.getIntSize(e));
		a.putIntBytes(nb);
		a.putIntBytes(e);
		return a.toByteArray();
	}

	public SslServer(InputStream in, OutputStream out, boolean sendKey) throws IOException {
		super(in, out);
		try {
			ASN1InputStream m = msg();
			if (type != 1 || m.read(2) != 0x300) throw new SSLException("SSL V3.0 client hello expected");
			m.readBytes(cr, 0, 32);
			m.skip(m.read(1));
			// the client's first suite that this server does
			for (int n = m.read(2) / 2; ; ) {
				if (--n < 0) throw new SSLException("No cipher suite in common");
				suite(m.read(2));
				if (ctx.authType() < 2) break;
			}
			int pos = begin(2);
			hello(sr);
			put(ctx.getCode(), 2);
			write(0);
			end(pos);
			if (sendKey && ctx.authType() == 1) {
				byte[] k = publicKey(N);
				pos = begin(11);
				put(k.length + 3, 3);
				put(k.length, 3);
				write(k);
				end(pos);
			}
			BigInteger p = null, x = new BigInteger(256, random);
			if (ctx.keyType() == 0) {
				p = BigInteger.probablePrime(512, random);
				// ServerDHParams p, g = 2, g^x mod p, signed with MD5 and SHA unless anonymous
				pos = begin(12);
				putArray(unsigned(p));
				putArray(new byte[] {2});
				putArray(unsigned(BigInteger.TWO.modPow(x, p)));
				if (ctx.authType() == 1) {
					RSA rsa = new RSA(N, D);
					rsa.update(cr);
					rsa.update(sr);
					rsa.update(buf, pos, count - pos);
					putArray(unsigned(rsa.sign()));
				}
				end(pos);
			}
			end(begin(14));
			send(22);
			flush();
			m = msg();
			if (type != 16) throw new SSLException("SSL V3.0 client key exchange expected");
			byte[] b = m.readBytes(m.available());
			if (ctx.keyType() == 0) {
				b = unsigned(new BigInteger(1, b, 2, b.length - 2).modPow(x, p));
			} else try {
				b = unsigned(new RSA(N, D).pkcs1dec(b, 2));
			} catch (IOException e) {
				// a wrong key goes on with a random secret, so the client's Finished fails
				random.nextBytes(b = new byte[48]);
			}
			keys(b);
			check(true);
			finish(false);
		} catch (IOException e) {
			count = 0;
			write(2);
			write(40);
			send(21);
			flush();
			throw e;
		}
	}
}

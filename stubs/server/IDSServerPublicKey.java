// Stand-in for the key class a server installation hands its clients: the public key of the
// stand-in server (stub.SslServer) as an ASN.1 SEQUENCE of two INTEGERs, n and e.
import java.io.ByteArrayInputStream;
import java.io.IOException;

public class IDSServerPublicKey extends ByteArrayInputStream {
	public IDSServerPublicKey() throws IOException {
		super(stub.SslServer.publicKey(stub.SslServer.N));
	}
}

package ids.security;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * RSA signing and verification.
 * <p>The digest combines the MD5 and SHA hash values.</p>
 */
public class RSA extends SHA
{
	private BigInteger n; //modulus
	private BigInteger e; //exponent
	private MD5 md5;

	/**
	 * Load a public key.
	 * @param keyClass the name of an InputStream class holding the key.
	 */
	public RSA(String keyClass) throws IOException
	{
		InputStream in=null;
		try
		{
			in=(InputStream)Class.forName(keyClass).newInstance();
		}
		catch(Exception x)
		{
			throw new IOException(keyClass+" not found");
		}

		ASN1InputStream asn1=new ASN1InputStream(in);
		asn1.getSequence();
		n=new BigInteger(asn1.getIntBytes(true));
		e=new BigInteger(asn1.getIntBytes(true));
		md5=new MD5();
	}

	/**
	 * Use digest for MD5 and SHA.
	 * @param n : modulus.
	 * @param e : exponent.
	 */
	public RSA(BigInteger n,BigInteger e)
	{
		this.n = n;
		this.e = e;
		md5 = new MD5();
	}

	public BigInteger getModulus()
	{
		return n;
	}

	private static String pad_err="RSA padding error";

	private static BigInteger getBigInt(byte[] bin)
	{
		if(bin[0]<0)
		{
			byte ibin[]=new byte[bin.length+1];
			System.arraycopy(bin,0,ibin,1,bin.length);
			bin=ibin;
		}
		return new BigInteger(bin);
	}

	/**
	 * Verify the documents signature. The object should be updated with the document before calling.
	 * @param bin the signature from the document.
	 */
	public boolean verify(byte bin[]) throws IOException
	{
		return MessageDigest.isEqual(pkcs1unpad(bin,1),digest());
	}

	/**
	 * Sign the document using it's hash value.
	 * <p>The document should be updated before calling sign().</p>
	 * @return the encrypted signature.
	 */
	public BigInteger sign() throws IOException
	{
		return pkcs1enc(digest(),1);
	}

	/**
	 * Encrypt bin. Type 1 pads with 0xff bytes, type 2 with random non-zero bytes.
	 */
	public BigInteger pkcs1enc(byte bin[],int type) throws IOException
	{
		int keyBytes=(n.bitLength()+7)/8;
		if(bin.length>keyBytes-11)
			throw new IOException("RSA key size too small");
		byte[] buff=new byte[keyBytes];
		SecureRandom random=new SecureRandom();
		buff[0]=0;
		buff[1]=(byte)type;
		int padding=(keyBytes-1)-bin.length;
		int f;
		for(f=2;f<padding;f++)
		{
			if(type!=1)
				while(buff[f]==0)
					buff[f]=(byte)random.nextInt();
			else
				buff[f]=(byte)0xff;
		}
		buff[f++]=0;
		System.arraycopy(bin,0,buff,f,bin.length);
		BigInteger big=new BigInteger(buff);
		return big.modPow(e,n);
	}

	/**
	 * Decrypt bin and check the padding of the given block type.
	 */
	public BigInteger pkcs1dec(byte bin[],int type) throws IOException
	{
		return new BigInteger(1,pkcs1unpad(bin,type));
	}

	private byte[] pkcs1unpad(byte bin[],int type) throws IOException
	{
		int keyBytes=(n.bitLength()+7)/8;
		BigInteger sig=getBigInt(bin);
		if(sig.compareTo(n)>=0)
			throw new IOException(pad_err);
		byte[] raw=sig.modPow(e,n).toByteArray();
		int rawlen=raw.length;
		if(rawlen!=keyBytes-1||raw[0]!=type)
			throw new IOException("RSA PKCS1 block type error");
		int i;
		for(i=1;i<rawlen;i++)
		{
			if(raw[i]==0)
				break;
			if(type==1&&(raw[i]&0xff)!=0xff)
				throw new IOException(pad_err);
		}
		if(i==rawlen||i<9)
			throw new IOException(pad_err);
		i++;
		byte[] tmp=new byte[rawlen-i];
		System.arraycopy(raw,i,tmp,0,tmp.length);
		return tmp;
	}

	//Override the digest methods

	/** Inititialises this object for the start of a new block. */
	public void reset()
	{
		md5.reset();
		super.reset();
    }

	/** Add the bytes to the block being digested. */
	public void update(byte bin[])
	{
		md5.update(bin);
		super.update(bin);
    }

	/** Add the bytes to the block being digested. */
	public void update(byte bin[],int offset,int length)
	{
		md5.update(bin,offset,length);
		super.update(bin,offset,length);
    }

	/**Completes the digest to get the hash value. */
	public byte[] digest()
	{
		byte[] bin=new byte[36];
		System.arraycopy(md5.digest(),0,bin,0,16);  //MD5
		System.arraycopy(super.digest(),0,bin,16,20); //SHA
		return bin;
    }
}

/*
 * Decodes ASN.1 tag-length-value items from a buffered byte stream. The private next() reads one
 * identifier and its length, and stores the identifier byte, class bits and content length in
 * fields. The get methods then check the tag number and consume the content. getSequence returns
 * only the content length, so the items inside the sequence are read by the calls that follow, in
 * stream order.
 */
package ids.security;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Read ASN.1 encoded data.
 *
 */
public class ASN1InputStream extends BufferedInputStream
{
	//Tag classes, flags and numbers
	public static final int CONTEXT_SPECIFIC=0x80;
	public static final int PRIVATE=0xc0;
	public static final int CONSTRUCTED=0x20;
	public static final int PRIMATIVE_TAG=0x1f;
	public static final int INTEGER=0x02;
	public static final int OCTET_STRING=0x04;
	public static final int SEQUENCE=0x10;

	private int tbyte;
	private int tclass;
	private int length;

    public ASN1InputStream(InputStream in)
	{
    	super(in);
   	}

    public ASN1InputStream(byte[] data)
	{
    	super(new ByteArrayInputStream(data));
   	}

	/**
	 * Combines size bytes big-endian. For example, 0x01 0x00 gives 256. A size of zero gives 0,
	 * and past four bytes only the last four remain.
	 */
	public int read(int size) throws IOException
	{
		int ret=0;
		while(--size>=0)
			ret=(ret<<8)|(read()&0xff);
		return ret;
	}

	public void readBytes(byte buff[],int offset,int size) throws IOException
	{
		int count=0;
		while((size-=count)>0)
		{
			if((count=read(buff,offset,size))<=0)
				throw new EOFException();
			offset+=count;
		}
	}

	public byte[] readBytes(int size) throws IOException
	{
		byte[] ret=new byte[size];
		readBytes(ret,0,size);
		return ret;
	}

    public int peek() throws IOException
	{
		mark(1);
		int c=read();
		reset();
		return c;
	}

	/**
	 * If the low five bits are 0x1f, the tag number follows in 7-bit groups, which continue while
	 * bit 0x80 is set: 0x1f 0x81 0x01 gives 129. The class and constructed bits are stripped from
	 * the result, so a 0x30 byte matches SEQUENCE.
	 */
	private int next() throws IOException
	{
 		int tag=tbyte=read(1);
 		tclass=tag&0xc0;
		if((tag=tag&0x1f)==0x1f)
      	{
			for(tag=0;;)
			{
				int b=read(1);
      			tag=(tag<<7)|(b&0x7f);
				if(b<0x80)
					break;
			}
   		}
		length=getLength();
		return tag;
	}

	protected void next(int tag) throws IOException
	{
		if(next()!=tag)
			throw new IOException("Unexpected tag in ASN.1 file.");
	}

	/**
	 * A first byte below 0x80 is the length itself. A first byte above 0x80 gives the count of
	 * length bytes that follow, so 0x82 0x01 0x00 gives 256. Exactly 0x80 gives 0.
	 */
	private int getLength() throws IOException
	{
		int octet=read(1);
		int length=0;
		if(octet!=0x80)
		{
			length=octet&0x7f;
			if(octet>=0x80)
				length=read(length);
		}
		return length;
	}

    public int getSequence() throws IOException
	{
		next(SEQUENCE);
		return length;
	}

	public int getInteger() throws IOException
	{
		next(INTEGER);
		return integer(0);
	}

	protected int integer(int minsize) throws IOException
	{
		if(length<minsize)
			throw new IOException("Data size out of range.");
		int i=read(length);
		// Sign-extends from the top content bit, so the single byte 0xff gives -1.
		if((i&(1<<((length*8)-1)))!=0)
			i|=0xffffffff<<(length*8);
		return i;
	}

	public byte[] getIntBytes(boolean unsigned) throws IOException
	{
		next(INTEGER);
		byte[] data=readBytes(length);
		// Prepending a zero byte when the top bit is set makes BigInteger read 0x80 as 128 instead
		// of -128.
		if(unsigned)
			if(data[0]<0)
			{
				byte[] tmp=new byte[length+1];
				System.arraycopy(data,0,tmp,1,length);
				data=tmp;
			}
		return data;
	}

	public byte[] getOctetString() throws IOException
	{
		next(OCTET_STRING);
		return octetString();
	}

	protected byte[] octetString() throws IOException
	{
		if((tbyte&CONSTRUCTED)==0)
			return readBytes(length);
		throw new IOException("Not implemented.");
	}

	private static byte[] empty=new byte[0];

    public byte[] imp_OctetString() throws IOException
	{
		// Matches an identifier byte of 0x80 or 0xa0. Otherwise nothing is consumed and the shared
		// empty array is returned.
		if((peek()&~CONSTRUCTED)==CONTEXT_SPECIFIC)
		{
			next();
			return octetString();
		}
		return empty;
	}
}

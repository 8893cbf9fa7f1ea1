/*
 * Writes ASN.1 identifiers and lengths into an in-memory byte buffer. putSequence needs the
 * content length before the content, so callers add up getIntSize results for the items first.
 * getLSize and getIntSize use the same length rules as putLength.
 */
package ids.security;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Writes used tags to a stream.
 */
public class ASN1OutputStream extends ByteArrayOutputStream
{
	//Tag classes, flags and numbers
	public static final int CONTEXT_SPECIFIC=0x80;
	public static final int PRIVATE=0xc0;
	public static final int CONSTRUCTED=0x20;
	public static final int PRIMATIVE_TAG=0x1f;
	public static final int INTEGER=0x02;
	public static final int OCTET_STRING=0x04;
	public static final int SEQUENCE=0x10;

	public ASN1OutputStream()
	{
		super(1024);
   	}

   	protected void put(int tag) throws IOException
	{
		// Keeps the class and constructed bits (top three) apart from the tag number. For example,
		// 0x30 splits into 0x20 and 0x10 and is written back as the single byte 0x30.
		int conbit=tag&0xe0;
		tag &= ~0xe0;
    	if(tag>=0x1f)
		{
			write(0x1f|conbit);
			for(;tag>0x7f;tag>>>=7)
				write((tag&0x7f)|0x80);
			write(tag&0x7f);
		}
		else
   			write(conbit|(tag&0x1f));
	}

	private void putLength(int length) throws IOException
	{
		// Long form: a count byte with 0x80 set, then the length bytes. For example, 300 needs two
		// bytes, so the output is 0x82 0x01 0x2c.
		if(length>0x7f)
		{
			int llen=0;
			for(int x=length;x!=0;x>>>=8,llen++);
			write(llen|0x80);
			//long form lengths are written most significant byte first
			for(;--llen>=0;)
				write((length>>>(llen*8))&0xff);
		}
		else
			write(length);
	}

    public void putSequence(int length) throws IOException
	{
		put(SEQUENCE|CONSTRUCTED);
		putLength(length);
	}

    public void putIntBytes(byte bin[]) throws IOException
	{
		put(INTEGER);
		putLength(bin.length);
		write(bin);
	}

	/**
	 * Matches putLength: 100 takes one byte, 300 takes three.
	 */
	public static int getLSize(int length)
	{
		if(length<=0x7f)
			return 1;
		int lsize=0;
		for(int i=length;i!=0;i>>>=8,lsize++);
		return lsize+1;
	}

	public static int getIntSize(byte bin[]) throws IOException
	{
		int length=bin.length;
		// Tag byte, plus length bytes, plus content. For example, 129 content bytes give
		// 1+2+129=132.
		return 1+getLSize(length)+length;
	}
}

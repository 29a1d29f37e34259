/*
 * Reads Omnis-serialised values from an in-memory byte array: single bytes, little-endian 32- and
 * 64-bit integers assembled a byte at a time, and the whole unread remainder, for Deserialiser to
 * walk item headers and payloads.
 */
package net.alrato.webcore.webservices;

import java.io.ByteArrayInputStream;

public class OmnisToJavaInputStream extends ByteArrayInputStream
{
	public OmnisToJavaInputStream(byte[] byteStream) 
	{
		super(byteStream);
	}

	public int readByteAsInt()
	{
		return read();
	}

	public Integer readInt()
	{
	    int curVal = 0;               
	    // Bytes go in least significant first, e.g. 2C 01 00 00 gives 300.
	    for (int offset = 0; offset < Integer.SIZE; offset += 8) 
	        curVal |= (0xff & read()) << offset;

	return curVal; 
	}

	public Long readLong()
	{
	    long curVal = 0;               
	    for (int offset = 0; offset < Long.SIZE; offset += 8) 
	        curVal |= (long)(0xff & read()) << offset;

	return curVal; 
	}
	
	public byte[] readAll()
	{
		byte[] bytes	= new byte[available()]; 
		read(bytes, 0, available());
		return bytes;		
	}
}

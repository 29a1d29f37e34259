package net.alrato.webcore.webservices;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

public class SerialisedData
{
	private final ByteArrayOutputStream mBuffer;
	
	public SerialisedData()
	{
		mBuffer = new ByteArrayOutputStream();
	}
	
	public int length()
	{
		return mBuffer.size();
	}
	
	/**
	 * The type byte is the enum ordinal, so reordering serialise.DataTypes changes what is
	 * written. The length follows as a 32-bit integer.
	 */
	public void addHeader(serialise.DataTypes pDataType, int pDataLength)
	{
		// Add the data type indicator to accomodate different parameter types
		mBuffer.write(pDataType.ordinal() & 0xFF);
		// Add the length of the parameter data as a 32 bit integer
		addData(serialise.serialiseInteger(pDataLength));			
	}

	public void addTrailer(String pName) throws UnsupportedEncodingException
	{
		// Add the length of the parameter name in UTF-8 bytes
		byte[] nameBytes = pName.getBytes("UTF-8");
		// Only the low 8 bits of the byte count are written, so names must fit in 255 UTF-8 bytes.
		mBuffer.write(nameBytes.length & 0xFF);			
		// Add the parameter name
		addData(nameBytes);			
	}

	public void addData(byte[] pData)
	{
		mBuffer.write(pData, 0, pData.length);
	}
	
	public byte[] toByteArray()
	{
		return mBuffer.toByteArray();
	}
}

package com.seldabex.jturbo.driver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * One byte array backs both the Blob and Clob views. Positions are 1-based. Character methods use
 * the platform default charset.
 */
public class Lob implements Blob, Clob
{
	byte[] data;
	
	public Lob(byte[] data)
	{
		this.data = data;
	}
	
	public InputStream getAsciiStream() throws SQLException
	{
		return new ByteArrayInputStream(data);
	}
	
	public InputStream getBinaryStream() throws SQLException
	{
		return new ByteArrayInputStream(data);
	}
	
	/**
	 * Position 1 maps to index 0; pos=3, length=2 copies data[2] and data[3]. A range outside the
	 * array fails in arraycopy with IndexOutOfBoundsException, not SQLException.
	 */
	public byte[] getBytes(long pos, int length) throws SQLException
	{
		if ( pos == 0 ) throw new SQLException("[JTurbo 3.0 JDBC 3.0 Driver]: The position parameter must be 1-based.");
		byte[] bytes = new byte[length];
		System.arraycopy(data, (int)pos-1, bytes, 0, length);
		return bytes;
	} 
	
	public Reader getCharacterStream() throws SQLException
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		return new InputStreamReader(bais);
	}
	
	public String getSubString(long pos, int length) throws SQLException
	{
		if ( pos == 0 ) throw new SQLException("[JTurbo 3.0 JDBC 3.0 Driver]: The position parameter must be 1-based.");
		// This String constructor sets each char's high byte to 0, so every byte becomes one char
		// of equal value. It does not decode with the default charset as getCharacterStream does.
		return new String(data, 0, (int)pos-1, length);
	}

	public long length() throws SQLException
	{
		return data.length;
	} 
	
	public long position(String searchPattern, long startPos) throws SQLException
	{
		// The pattern is encoded with the platform default charset before the byte search.
		return position(searchPattern.getBytes(), startPos);
	}
	
	public long position(Blob searchPattern, long startPos) throws SQLException
	{
		if ( searchPattern instanceof Lob ) return position(((Lob)searchPattern).data, startPos);
		// A non-Lob pattern is read in full through its 1-based getBytes.
		return position(searchPattern.getBytes(1L, (int)searchPattern.length()), startPos);
	}
	
	public long position(Clob searchPattern, long startPos) throws SQLException
	{
		if ( searchPattern instanceof Lob ) return position(((Lob)searchPattern).data, startPos);
		return position(searchPattern.getSubString(1L, (int)searchPattern.length()), startPos);
	}
	
	/**
	 * Returns the 1-based position of the first match at or after start, or -1. With data
	 * "abcabc", pattern "ca" and start 1, it returns 3.
	 */
	public long position(byte[] pattern, long start) throws SQLException
	{
		byte[] t = data;
		byte[] p = pattern;
		// The last index where a match can begin. If the pattern is longer than the data it is
		// negative, and the search returns -1 at once.
		int max = data.length - pattern.length;
		
		// This algorithm is 0 based, but the method we are implementing is 1 based
		if ( (--start) < 0 )
			start = 0;
		else if ( start >= data.length )
			return -1;
		
		// There is an assumption that the pattern is greater than 0 bytes long
		if ( pattern.length == 0 ) return start;
		
		byte first = p[0];
		int i = (int)start;
		while ( true )
		{
			// find the next occurrence of the first pattern byte
			while ( i <= max && t[i] != first )
				i++;
			if ( i > max )
				return -1;
			
			// compare the remaining pattern bytes
			int j = i + 1;
			// One past the last data index to compare for this candidate.
			int end = j + p.length - 1;
			for ( int k = 1; j < end && t[j] == p[k]; j++, k++ );
			if ( j == end )
				return i + 1;
			// After a partial match the search moves on by a single byte, so the worst case
			// compares every pattern byte at every position.
			i++;
		}
	}
	
	public int setString(long pos, String str) throws SQLException
	{
		byte[] newBytes = str.getBytes();
		byte[] tmp = new byte[(int)pos + newBytes.length];
		System.arraycopy(data, 0, tmp, 0, (int)pos);
		System.arraycopy(newBytes, 0, tmp, (int)pos-1, newBytes.length);
		return newBytes.length;
	}
	
	public int setString(long pos, String str, int offset, int length) throws SQLException
	{
		byte[] newBytes = str.substring(offset-1, offset-1+length).getBytes();
		byte[] tmp = new byte[(int)pos + newBytes.length];
		System.arraycopy(data, 0, tmp, 0, (int)pos);
		System.arraycopy(newBytes, 0, tmp, (int)pos-1, newBytes.length);
		return newBytes.length;
	}

	public OutputStream setAsciiStream(long pos) throws SQLException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(data, (int)pos-1, data.length-(int)pos);
		return baos;
	}
	
	public Writer setCharacterStream(long pos) throws SQLException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(data, (int)pos-1, data.length-(int)pos);
		OutputStream os = baos;
		return new OutputStreamWriter(os);
	}

	public int setBytes(long pos, byte[] newBytes) throws SQLException
	{
		byte[] tmp = new byte[(int)pos + newBytes.length];
		System.arraycopy(data, 0, tmp, 0, (int)pos);
		System.arraycopy(newBytes, 0, tmp, (int)pos-1, newBytes.length);
		return newBytes.length;
	}
	
	public int setBytes(long pos, byte[] newBytes, int offset, int len) throws SQLException
	{
		byte[] tmp1 = new byte[len];
		System.arraycopy(newBytes, offset, tmp1, 0, len);
		byte[] tmp2 = new byte[(int)pos + newBytes.length];
		System.arraycopy(data, 0, tmp2, 0, (int)pos);
		System.arraycopy(tmp1, 0, tmp2, (int)pos-1, tmp1.length);
		return newBytes.length;
	}

	public OutputStream setBinaryStream(long pos) throws SQLException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(data, (int)pos-1, data.length-(int)pos);
		return baos;
	}

	public void truncate(long len) throws SQLException
	{
		byte[] tmp = new byte[data.length-(int)len];
		System.arraycopy(data, 0, tmp, 0, tmp.length);
		data = tmp;
	}
}

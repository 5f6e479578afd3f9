/*
 * Pairs an input stream with an int length, both held in public, mutable fields.
 */
package com.seldabex.jturbo.driver;

import java.io.InputStream;

public class LengthedStream
{
	public int length;
	public InputStream stream;
	
	public LengthedStream(InputStream stream, int length)
	{
		this.stream = stream;
		this.length = length;
	}
}

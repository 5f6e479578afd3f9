/*
 * Packet with a fixed type byte wrapping a Vector of values returned as-is.
 */
package com.seldabex.jturbo.packets;

import java.util.Vector;

public class StringListPacket extends Packet
{
	private Vector values = null;

	public StringListPacket(Vector values)
	{
		super((byte) -92);
		this.values = values;
	}
	
	public Vector getValues()
	{
		return values;
	}
	
	public String getFirstString()
	{
		// Throws on an empty Vector or on a first element that is not a String.
		return (String) values.elementAt(0);
	}
}

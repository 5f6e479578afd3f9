/*
 * Packet with a fixed type byte wrapping a Vector that getValues returns as-is.
 */
package com.seldabex.jturbo.packets;

import java.util.Vector;

public class VectorPacket extends Packet
{
	private Vector values = null;

	public VectorPacket(Vector values)
	{
		super((byte) -91);
		this.values = values;
	}
	
	public Vector getValues()
	{
		return values;
	}
}

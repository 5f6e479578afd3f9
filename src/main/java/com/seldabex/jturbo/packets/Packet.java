/*
 * Holds one mutable byte type code, given at construction and readable or replaceable afterward.
 */
package com.seldabex.jturbo.packets;

public class Packet
{
	private byte type = (byte) 0;

	public Packet( byte type )
	{
		setType(type);
	}
	
	public byte getType()
	{
		return type;
	}
	
	public void setType(byte type)
	{
		this.type = type;
	}

	public static int instanceCount;
}

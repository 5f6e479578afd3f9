/*
 * Packet holding a type byte, a flag byte and an int value, with the flags tested bitwise.
 */
package com.seldabex.jturbo.packets;

import com.seldabex.jturbo.tds.TdsException;

public class InfoPacket extends Packet
{
	private byte flags;
	private int value;
	
	public InfoPacket(byte type, byte flags, int value)
		throws TdsException
	{
		super(type);
		
		this.flags = flags;
		this.value = value;
	}
	
	public int getValue()
	{
		return value;
	}

	public boolean hasMore()
	{
		// With flags 0x21, both hasMore and isAttention return true.
		return (flags & 0x01) != 0;
	}
	
	public boolean isAttention()
	{
		return (flags & 0x20) != 0;
	}
}

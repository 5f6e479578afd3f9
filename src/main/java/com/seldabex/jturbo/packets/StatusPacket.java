/*
 * Packet carrying flag bits, an int count and a status byte; only type -1 is accepted, and named
 * byte constants are exposed for callers.
 */
package com.seldabex.jturbo.packets;

import com.seldabex.jturbo.tds.TdsException;

public class StatusPacket extends Packet
{
	public static final byte TOKEN_ONE = (byte) 0xc0;
	public static final byte TOKEN_TWO = (byte) 0xc1;
	public static final byte TOKEN_THREE = (byte) 0xc3;
	public static final byte TOKEN_FOUR = (byte) 0xc4;
	public static final byte TOKEN_FIVE = (byte) 0xc5;
	public static final byte TOKEN_SIX = (byte) 0xca;
	public static final byte TOKEN_SEVEN = (byte) 0xdb;
	public static final byte TOKEN_EIGHT = (byte) 0xf7;

	private byte flags, status;
	private int count;
	
	public StatusPacket(byte type, byte flags, int count, byte status)
		throws TdsException
	{
		super(type);
		
		// Any other type makes construction fail with a TdsException before any field is set.
		if ( type != -1 )
			throw new TdsException("Internal Error");
		
		this.flags = flags;
		this.count = count;
		this.status = status;
	}

	public boolean hasMore()
	{
		// Flags 0x21 make both hasMore and isAttention return true.
		return (flags & 0x01) != 0;
	}
	
	public boolean isAttention()
	{
		return (flags & 0x20) != 0;
	}

	public int getCount()
	{
		return count;
	}
	
	public byte getStatus()
	{
		return status;
	}
}

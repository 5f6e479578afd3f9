/*
 * Packet pairing a caller-chosen type byte with a raw byte array payload.
 */
package com.seldabex.jturbo.packets;

public class BytesPacket extends Packet
{
	public byte[] data;
	
	public BytesPacket(byte type, byte[] data)
	{
		super(type);
		this.data = data;
	}
}

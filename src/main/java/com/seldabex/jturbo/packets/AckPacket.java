/*
 * Packet with a fixed type byte and no payload of its own.
 */
package com.seldabex.jturbo.packets;

public class AckPacket extends Packet
{
	public AckPacket()
	{
		super((byte) -82);
	}
}

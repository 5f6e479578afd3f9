/*
 * Payload-free packet whose only content is the constant type byte passed to its parent.
 */
package com.seldabex.jturbo.packets;

public class SimplePacket extends Packet
{
	public SimplePacket()
	{
		super((byte) -87);
	}
}

/*
 * Packet that carries a ServerError under a caller-given type byte; getError returns it as stored,
 * possibly null.
 */
package com.seldabex.jturbo.packets;

import com.seldabex.jturbo.driver.ServerError;

public class ErrorPacket extends Packet
{
	private ServerError error = null;
	
	public ErrorPacket(byte type, ServerError error)
	{
		super(type);
		this.error = error;
	}
	
	public ServerError getError()
	{
		return error;
	}
}

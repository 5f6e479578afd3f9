/*
 * ErrorPacket subtype with identical behavior, told apart from its parent only by its class.
 */
package com.seldabex.jturbo.packets;

import com.seldabex.jturbo.driver.ServerError;

public class ErrorReplyPacket extends ErrorPacket
{
	public ErrorReplyPacket(byte type, ServerError err)
	{
		super(type, err);
	}
}

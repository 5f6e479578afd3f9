/*
 * Packet with a fixed type byte carrying a ResultSetMetaData object in a public field.
 */
package com.seldabex.jturbo.packets;

import com.seldabex.jturbo.driver.ResultSetMetaData;

public class HandlePacket extends Packet
{
    public ResultSetMetaData handle;

    public HandlePacket( ResultSetMetaData handle )
    {
        super((byte) -96);
        this.handle = handle;
    }
}

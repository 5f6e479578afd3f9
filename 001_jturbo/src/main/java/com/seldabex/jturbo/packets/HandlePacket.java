package com.seldabex.jturbo.packets;

import com.seldabex.jturbo.driver.ColumnMetaData;

public class HandlePacket extends Packet
{
    public ColumnMetaData handle;

    public HandlePacket( ColumnMetaData handle )
    {
        super((byte) -96);
        this.handle = handle;
    }
}

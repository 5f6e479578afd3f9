/*
 * Packet with a fixed type byte carrying one int value, readable through getValue.
 */
package com.seldabex.jturbo.packets;

public class CountPacket extends Packet
{
    private int value;

    public CountPacket(int value)
    {
        super((byte) 121);
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

}

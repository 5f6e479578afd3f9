package com.seldabex.jturbo.packets;

public class BytesPacket extends Packet
{
   public BytesPacket(byte packetType, byte[] payload)
   {
      super(packetType);

      this.payload = payload;
   }

   public byte[] payload;
}

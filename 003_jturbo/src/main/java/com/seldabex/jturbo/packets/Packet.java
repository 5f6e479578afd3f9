package com.seldabex.jturbo.packets;

public class Packet
{
   private byte packetType = 0;

   public Packet(byte packetType)
   {
      setPacketType(packetType);
   }

   public byte getPacketType() {
      return packetType;
   }

   public void setPacketType(byte packetType) {
      this.packetType = packetType;
   }

   public static int instanceCount;
}

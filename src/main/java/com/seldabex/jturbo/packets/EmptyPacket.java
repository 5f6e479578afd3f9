/*
 * Packet of type -87 with no payload of its own.
 */
package com.seldabex.jturbo.packets;

public class EmptyPacket extends Packet
{
   public EmptyPacket()
   {
      super((byte)-87);
   }
}

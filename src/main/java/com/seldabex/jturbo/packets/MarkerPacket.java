/*
 * Packet of type -82 carrying no data beyond its type.
 */
package com.seldabex.jturbo.packets;

public class MarkerPacket extends Packet
{
   public MarkerPacket()
   {
      super((byte)-82);
   }
}

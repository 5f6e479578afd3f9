/*
 * Packet of a caller-chosen type wrapping a ServerError set at construction.
 */
package com.seldabex.jturbo.packets;

import com.seldabex.jturbo.driver.ServerError;

public class SessionPacket extends Packet
{
   public SessionPacket(byte packetType, ServerError session)
   {
      super(packetType);

      this.session = session;
   }

   public ServerError getSession() {
      return this.session;
   }

   private ServerError session = null;
   /**
    * Static flag shared by all packets: CountedPacket reads it, and ValuePacket may invert it.
    */
   public static boolean flipped;
}

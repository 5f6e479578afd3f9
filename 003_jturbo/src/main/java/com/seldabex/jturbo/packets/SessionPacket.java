package com.seldabex.jturbo.packets;

import com.seldabex.jturbo.driver.DriverSession;

public class SessionPacket extends Packet
{
   public SessionPacket(byte packetType, DriverSession session)
   {
      super(packetType);

      this.session = session;
   }

   public DriverSession getSession() {
      return this.session;
   }

   private DriverSession session = null;
   public static boolean flipped;
}

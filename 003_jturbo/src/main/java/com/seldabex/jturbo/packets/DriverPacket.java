package com.seldabex.jturbo.packets;

import com.seldabex.jturbo.driver.DriverConnection;

public class DriverPacket extends Packet
{
   public DriverConnection driver;

   public DriverPacket(DriverConnection driver)
   {
      super((byte)-96);
      this.driver = driver;
   }
}

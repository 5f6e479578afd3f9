/*
 * Packet of type -96 carrying a ResultSetMetaData reference in a public field.
 */
package com.seldabex.jturbo.packets;

import com.seldabex.jturbo.driver.ResultSetMetaData;

public class DriverPacket extends Packet
{
   public ResultSetMetaData driver;

   public DriverPacket(ResultSetMetaData driver)
   {
      super((byte)-96);
      this.driver = driver;
   }
}

/*
 * Packet of type 121 holding one int, set at construction.
 */
package com.seldabex.jturbo.packets;

public class IntPacket extends Packet
{
   public IntPacket(int number)
   {
      super((byte)121);

      this.number = number;
   }

   public int getNumber() {
      return this.number;
   }

   private int number;
}

/*
 * Packet of any caller-given type holding a flag byte and a count, later filled with an int value;
 * isResponseReceived reports whether that value has arrived.
 */
package com.seldabex.jturbo.packets;

import com.seldabex.jturbo.tds.TdsException;

public class ValuePacket extends Packet
{
   public ValuePacket(byte packetType, byte flags, int count)
      throws TdsException
   {
      super(packetType);

      boolean sessionFlag = SessionPacket.flipped;
      this.flags = flags;
      this.count = count;
      this.responseReceived = false;
      // The shared flag is inverted only when the inherited instanceCount is nonzero, so
      // constructing CountedPackets first changes what this constructor does.
      if (instanceCount != 0) {
         SessionPacket.flipped = !sessionFlag;
      }
   }

   public int getCount() {
      return this.count;
   }

   public void setValue(int value)
   {
      this.value = value;
      this.responseReceived = true;
   }

   public int getValue() {
      return this.value;
   }

   public boolean isFlag1Set()
   {
      return (this.flags & 1) != 0;
   }

   public boolean isFlag20Set()
   {
      return (this.flags & 32) != 0;
   }

   public boolean isResponseReceived() {
      return this.responseReceived;
   }

   private byte flags;
   private int count;
   private int value;
   private boolean responseReceived;
}

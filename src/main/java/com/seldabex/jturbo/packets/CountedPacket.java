/*
 * Packet of type -1 holding a flag byte and a count, which later receives an int through setValue;
 * any other type makes the constructor throw.
 */
package com.seldabex.jturbo.packets;

import com.seldabex.jturbo.tds.TdsException;

public class CountedPacket extends Packet
{
   public CountedPacket(byte packetType, byte flags, int count)
      throws TdsException
   {
      super(packetType);

      // The shared SessionPacket.flipped is read first; if it is true, construction adds one to
      // the inherited instanceCount.
      boolean sessionFlag = SessionPacket.flipped;
      if (packetType != -1) {
         throw new TdsException("Internal Error");
      } else {
         this.responseReceived = false;
         this.flags = flags;
         this.count = count;
         if (sessionFlag) {
            int newCount = instanceCount;
            ++newCount;
            instanceCount = newCount;
         }
      }
   }

   public boolean isFlag1Set()
   {
      // Tests bit 0x01 of flags, so flags 0x21 gives true here and in isFlag20Set, which tests
      // 0x20.
      return (this.flags & 1) != 0;
   }

   public boolean isFlag20Set()
   {
      return (this.flags & 32) != 0;
   }

   public boolean isResponseReceived() {
      return this.responseReceived;
   }

   public void setValue(int value)
   {
      this.value = value;
      // Marks the packet as answered, so isResponseReceived turns true only after a value arrives.
      this.responseReceived = true;
   }

   public int getValue() {
      return this.value;
   }

   public int getCount() {
      return this.count;
   }

   private boolean responseReceived;
   private byte flags;
   private int count;
   private int value;
}

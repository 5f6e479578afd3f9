/*
 * Packet of type -92 carrying a String, set at construction and returned by getText.
 */
package com.seldabex.jturbo.packets;

public class StringPacket extends Packet
{
   public StringPacket(String text)
   {
      super((byte)-92);

      this.text = text;
   }

   public String getText() {
      return this.text;
   }

   private String text = null;
}

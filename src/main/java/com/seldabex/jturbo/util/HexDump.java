package com.seldabex.jturbo.util;

/**
 * Formats bytes as a hex dump: offset, 16 bytes in hex, the printable characters.
 */
public class HexDump {
    public static String format(byte[] buf, int length) {
        StringBuffer out = new StringBuffer();
        for (int line = 0; line < length; line += 16) {
            String offset = Integer.toHexString(0x10000 + line);
            out.append(offset.substring(offset.length() - 4)).append("  ");
            StringBuffer text = new StringBuffer();
            for (int i = line; i < line + 16; i++) {
                if (i < length) {
                    int b = buf[i] & 0xFF;
                    out.append(Character.forDigit(b >> 4, 16)).append(Character.forDigit(b & 0x0F, 16)).append(' ');
                    text.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
                } else {
                    out.append("   ");
                }
            }
            out.append(' ').append(text).append('\n');
        }
        return out.toString();
    }
}

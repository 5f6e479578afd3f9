package com.seldabex.jturbo.tds;

import com.seldabex.jturbo.util.HexDump;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Writer;
import java.net.Socket;

/**
 * TDS packet framing over the socket. Each packet has an 8-byte header: type, status (0x01 marks
 * the last packet of a message), length (big-endian, header included), spid, packet id, window.
 * Values inside the payload are little-endian. A response ends when its last packet is read and
 * its bytes are consumed.
 */
public class PacketStream {
    private static final int HEADER = 8;
    private final DataInputStream in;
    private final OutputStream out;
    private int packetSize = 512;
    private byte[] buffer = new byte[0];
    private int pos;
    private int len;
    private boolean lastPacket = true;
    private int position;
    private Object traceIn;
    private Object traceOut;
    /**
     * The server acknowledges every attention with a DONE of status 0x20 that ends a message. One
     * that comes while a request runs ends its reply; one that comes between requests is a message
     * of its own, read before the next reply and dropped. attentions counts those not yet read,
     * stale those sent before the current request.
     */
    private int attentions;
    private int stale;

    public PacketStream(Socket socket) throws IOException {
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
    }

    /**
     * Sends one message split into packets. Any unread rest of the previous response is read and
     * dropped first, except for an attention (type 6), which may be sent while a response is read.
     */
    public void send(int type, byte[] data) throws IOException {
        if (type != 6) {
            while (!lastPacket)
                readPacket();
            pos = len = 0;
            lastPacket = false;
        }
        synchronized (out) {
            if (type == 6)
                attentions++;
            else
                stale = attentions;
            int max = packetSize - HEADER;
            int offset = 0;
            int id = 1;
            do {
                int n = Math.min(max, data.length - offset);
                byte[] packet = new byte[HEADER + n];
                packet[0] = (byte) type;
                packet[1] = (byte) (offset + n == data.length ? 1 : 0);
                packet[2] = (byte) (packet.length >> 8);
                packet[3] = (byte) packet.length;
                packet[6] = (byte) id++;
                System.arraycopy(data, offset, packet, HEADER, n);
                trace(traceOut, packet);
                out.write(packet);
                offset += n;
            } while (offset < data.length);
            out.flush();
        }
    }

    private void readPacket() throws IOException {
        byte[] header = new byte[HEADER];
        in.readFully(header);
        int length = ((header[2] & 0xFF) << 8 | (header[3] & 0xFF)) - HEADER;
        if (length < 0)
            throw new IOException("Bad packet length " + (length + HEADER));
        byte[] packet = new byte[length];
        in.readFully(packet);
        lastPacket = (header[1] & 0x01) != 0;
        if (lastPacket)
            synchronized (out) {
                boolean ack = length >= 9 && (packet[length - 9] & 0xFF) >= 0xFD && (packet[length - 8] & 0x20) != 0;
                if (ack && stale > 0 && length == 9) {
                    stale--;
                    attentions--;
                    lastPacket = false;
                    return;
                }
                if (stale > 0) // no acknowledgement came first: one answered several attentions
                    attentions = 0;
                else if (ack && attentions > 0)
                    attentions--;
                stale = 0;
            }
        byte[] rest = new byte[len - pos + length];
        System.arraycopy(buffer, pos, rest, 0, len - pos);
        System.arraycopy(packet, 0, rest, len - pos, length);
        buffer = rest;
        pos = 0;
        len = rest.length;
        if (traceIn != null) {
            byte[] all = new byte[HEADER + length];
            System.arraycopy(header, 0, all, 0, HEADER);
            System.arraycopy(packet, 0, all, HEADER, length);
            trace(traceIn, all);
        }
    }

    private void need(int count) throws IOException {
        while (len - pos < count) {
            if (lastPacket)
                throw new IOException("Read beyond the end of the response");
            readPacket();
        }
    }

    public byte peek() throws IOException {
        need(1);
        return buffer[pos];
    }

    public byte readByte() throws IOException {
        need(1);
        position++;
        return buffer[pos++];
    }

    public int readShort() throws IOException {
        need(2);
        position += 2;
        pos += 2;
        return (short) ((buffer[pos - 2] & 0xFF) | (buffer[pos - 1] & 0xFF) << 8);
    }

    public int readInt() throws IOException {
        return (readShort() & 0xFFFF) | readShort() << 16;
    }

    public long readLong() throws IOException {
        return (readInt() & 0xFFFFFFFFL) | (long) readInt() << 32;
    }

    public byte[] readBytes(int count) throws IOException {
        byte[] result = new byte[count];
        need(count);
        System.arraycopy(buffer, pos, result, 0, count);
        pos += count;
        position += count;
        return result;
    }

    public void skip(int count) throws IOException {
        if (count > 0)
            readBytes(count);
    }

    public void skipByte() throws IOException {
        readByte();
    }

    /** Number of response bytes consumed so far. */
    public int getPosition() {
        return position;
    }

    public void setPacketSize(int size) {
        packetSize = size;
    }

    public boolean isLastPacket() {
        return lastPacket;
    }

    public boolean isEmpty() {
        return pos >= len;
    }

    /** The charset single-byte text is read in when none is configured. */
    public String getCharset() {
        return "ISO8859_1";
    }

    /** Sets where received packets are dumped (a Writer or PrintStream; null for none). */
    public void traceIn(Object obj) {
        traceIn = obj;
    }

    /** Sets where sent packets are dumped (a Writer or PrintStream; null for none). */
    public void traceOut(Object obj) {
        traceOut = obj;
    }

    private static void trace(Object to, byte[] packet) throws IOException {
        if (to instanceof Writer) {
            ((Writer) to).write(HexDump.format(packet, packet.length));
            ((Writer) to).flush();
        } else if (to instanceof PrintStream) {
            ((PrintStream) to).print(HexDump.format(packet, packet.length));
        }
    }

    public void close() throws IOException {
        in.close();
        out.close();
    }
}

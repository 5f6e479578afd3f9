package com.seldabex.jturbo.tds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * TDS framing rules the whole protocol rests on: requests are split at the packet size with EOM
 * on the last packet only, values span packet boundaries, a reply ends at EOM, and the unread
 * rest of a reply is dropped before the next request.
 */
public class PacketStreamTest {

    private static void reply(OutputStream out, int status, int... payload) throws Exception {
        byte[] packet = new byte[8 + payload.length];
        packet[0] = 4;
        packet[1] = (byte) status;
        packet[3] = (byte) packet.length;
        for (int i = 0; i < payload.length; i++)
            packet[8 + i] = (byte) payload[i];
        out.write(packet);
        out.flush();
    }

    private static byte[] header(DataInputStream in) throws Exception {
        byte[] header = new byte[8];
        in.readFully(header);
        in.readFully(new byte[((header[2] & 0xFF) << 8 | (header[3] & 0xFF)) - 8]);
        return header;
    }

    @Test
    public void framesRequestsAndReplies() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Socket client = new Socket("127.0.0.1", server.getLocalPort());
        Socket peer = server.accept();
        DataInputStream in = new DataInputStream(peer.getInputStream());
        OutputStream out = peer.getOutputStream();
        PacketStream stream = new PacketStream(client);

        stream.send(1, new byte[1000]);
        byte[] first = header(in);
        byte[] second = header(in);
        assertArrayEquals(new byte[] { 1, 0, 2, 0, 0, 0, 1, 0 }, first);
        assertArrayEquals(new byte[] { 1, 1, 1, (byte) 0xF8, 0, 0, 2, 0 }, second);

        reply(out, 0, 0xFD, 0x34, 0x12);
        reply(out, 0, 0xFF, 0x7F);
        reply(out, 1, 0x2A);
        assertEquals((byte) 0xFD, stream.readByte());
        assertEquals(0x7FFF1234, stream.readInt());
        assertTrue(stream.isEmpty());
        assertFalse(stream.isLastPacket());

        // The last packet of this reply is left unread: the next request drops it.
        stream.send(1, new byte[2]);
        header(in);
        reply(out, 1, 0x79, 0xFE, 0xFF);
        assertEquals(0x79, stream.readByte());
        assertEquals(-2, stream.readShort());
        assertTrue(stream.isLastPacket() && stream.isEmpty());
        client.close();
        peer.close();
        server.close();
    }
}

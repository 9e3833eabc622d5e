package com.elranix.glam.server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

/**
 * A key on loopback: each TestKey has its own port, so glamd gives it its own session. Builds the
 * PDUs of the GLAM protocol (big-endian, 14 byte header).
 */
public class TestKey implements AutoCloseable {
    private final DatagramSocket socket;
    private final int port;

    public TestKey(int glamdPort) throws IOException {
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        socket.setSoTimeout(3000);
        port = glamdPort;
    }

    public static ByteBuffer pdu(int version, int type, int cmd, int length) {
        ByteBuffer b = ByteBuffer.allocate(length);
        b.putShort((short) version).put((byte) type).put((byte) cmd).putShort((short) 0).putInt(77).putInt(0);
        return b;
    }

    /** A setup PDU (HELLO 1 or ACK 3) with serial and position as degrees. */
    public static byte[] setup(int version, int cmd, int serial, double lat, double lon) {
        return pdu(version, 0x80, cmd, 30).putInt(serial).putInt(0)
                .putInt((int) (lat * 2147483648.0 / 180)).putInt((int) (lon * 2147483648.0 / 180)).array();
    }

    public void send(byte[] data) throws IOException {
        socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
    }

    /** The next datagram from glamd, or null when none comes within 3 s. */
    public ByteBuffer receive() throws IOException {
        byte[] buf = new byte[2048];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        try {
            socket.receive(p);
        } catch (SocketTimeoutException ex) {
            return null;
        }
        return ByteBuffer.wrap(buf, 0, p.getLength()).slice();
    }

    public ByteBuffer exchange(byte[] data) throws IOException {
        send(data);
        return receive();
    }

    @Override
    public void close() {
        socket.close();
    }
}

package com.lorvino.badminton3d;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

// A guest of the room, played by the tests over loopback: the discovery probe, the handshake and frames.
final class Peer implements AutoCloseable {
    static final String HEADERS = "Upgrade: websocket\r\nConnection: Upgrade\r\n"
            + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n";
    final Socket socket;
    final InputStream input;
    final OutputStream output;

    // The answer to the probe for a code, or null when none comes.
    static String probe(String code) throws IOException {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(500);
            byte[] probe = ("BADMINTON3D-LAN/1:" + code).getBytes(US_ASCII);
            socket.send(new DatagramPacket(probe, probe.length, InetAddress.getLoopbackAddress(), 8766));
            DatagramPacket answer = new DatagramPacket(new byte[128], 128);
            socket.receive(answer);
            return new String(answer.getData(), 0, answer.getLength(), US_ASCII);
        } catch (SocketTimeoutException none) {
            return null;
        }
    }

    static int port(String code) throws IOException {
        String answer = probe(code);
        return Integer.parseInt(answer.substring(answer.lastIndexOf(':') + 1));
    }

    Peer(int port, String path, String headers) throws IOException {
        socket = new Socket(InetAddress.getLoopbackAddress(), port);
        socket.setSoTimeout(5_000);
        input = socket.getInputStream();
        output = socket.getOutputStream();
        output.write(("GET " + path + " HTTP/1.1\r\nHost: localhost\r\n" + headers + "\r\n").getBytes(US_ASCII));
    }

    // Joins with a valid handshake and reads the answer.
    static Peer join(int port) throws IOException {
        Peer peer = new Peer(port, "/lan/socket", HEADERS);
        peer.answer();
        return peer;
    }

    String answer() throws IOException {
        StringBuilder answer = new StringBuilder();
        for (String line; !(line = LanBridge.readLine(input)).isEmpty(); ) answer.append(line).append('\n');
        return answer.toString();
    }

    void send(int opcode, String text) throws IOException {
        LanBridge.writeFrame(output, opcode, text.getBytes(UTF_8), true);
    }

    // One frame from the room as its first byte in hex and its text, for example "81 hello".
    String frame() throws IOException {
        int first = LanBridge.readByte(input);
        int length = LanBridge.readByte(input);
        if (length == 126) length = LanBridge.readByte(input) << 8 | LanBridge.readByte(input);
        return Integer.toHexString(first) + " " + new String(LanBridge.readBytes(input, length), UTF_8);
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}

/*
 * Hosts a LAN game room: run binds a TCP server on a system-chosen port and a UDP socket on port
 * 8766, then accepts guest connections until closed. A discovery thread answers UDP probes that
 * match the current room code with the server's port, which is how clients learn where to connect.
 * Each accepted guest gets a reader thread that performs the WebSocket handshake and parses
 * frames, plus a writer thread that drains its bounded outbound queue. Results reach the caller
 * through Events as "listening", "guest", "message", "left" and "error". close can run from any
 * thread and is idempotent through the closed flag.
 */
package com.lorvino.badminton3d;

import android.content.Context;
import android.net.Network;
import android.net.wifi.WifiManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

final class LanHost implements AutoCloseable {
    interface Events {
        /**
         * id is the guest id for guest events and 0 for host-level ones; text is the message
         * payload or empty.
         */
        void emit(LanHost host, String type, int id, String text);
    }

    /**
     * Caps inbound payload length and outbound UTF-8 byte length alike.
     */
    private static final int MAX_FRAME = 4096;
    /**
     * Counts every guest in the map, including ones still handshaking; connections beyond this are
     * closed at once.
     */
    private static final int MAX_GUEST_SOCKETS = 4;

    private final Context context;
    private final Events events;
    final int generation;
    /**
     * While empty, every discovery probe is ignored.
     */
    volatile String code = "";
    private DatagramSocket discovery;
    private ServerSocket server;
    private WifiManager.MulticastLock multicastLock;
    private final Map<Integer, Guest> guests = new ConcurrentHashMap<>();
    /**
     * Only changed inside synchronized(this); ids start at 1, so they never clash with the 0 used
     * for host events.
     */
    private int nextGuest;
    private volatile boolean closed;

    LanHost(Context context, int generation, Events events) {
        this.context = context;
        this.generation = generation;
        this.events = events;
    }

    /**
     * Blocks the calling thread until the host closes or a socket fails; the finally guarantees
     * cleanup either way.
     */
    void run() {
        try {
            // Shares the lock with close: if close ran first nothing is opened, otherwise close
            // waits until the sockets are assigned and can close them.
            synchronized (this) {
                if (closed) return;
                server = new ServerSocket();
                server.bind(new InetSocketAddress(0));
                discovery = new DatagramSocket(8766);
                Network wifi = LanBridge.wifiNetwork(context);
                // When a network is returned, discovery traffic is tied to it.
                if (wifi != null) wifi.bindSocket(discovery);
                prepareWifi();
            }
            new Thread(this::answerDiscovery, "Badminton room discovery").start();
            events.emit(this, "listening", 0, "");
            while (!closed) {
                // Throws once close shuts the server, ending the loop; the closed check in the
                // catch keeps that from being reported as an error.
                Socket socket = server.accept();
                synchronized (this) {
                    // Re-checked under the lock because close may run between accept returning and
                    // this point.
                    if (closed || guests.size() >= MAX_GUEST_SOCKETS) {
                        socket.close();
                        continue;
                    }
                    Guest guest = new Guest(++nextGuest, socket);
                    guests.put(guest.id, guest);
                    new Thread(guest::read, "Badminton room guest").start();
                }
            }
        } catch (IOException error) {
            if (!closed) events.emit(this, "error", 0, "");
        } finally {
            close();
        }
    }

    private void prepareWifi() {
        // A SecurityException leaves multicastLock null, so the host runs without it and close
        // skips the release.
        try {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifi == null) return;
            multicastLock = wifi.createMulticastLock("badminton3d-lan");
            // Not reference counted, so the single release in close frees it.
            multicastLock.setReferenceCounted(false);
            multicastLock.acquire();
        } catch (SecurityException ignored) {
        }
    }

    // Answers discovery probes carrying the current room code with the TCP port of the room.
    private void answerDiscovery() {
        byte[] bytes = new byte[128];
        try {
            while (!closed) {
                DatagramPacket packet = new DatagramPacket(bytes, bytes.length);
                discovery.receive(packet);
                // Read once so the comparison and the reply use the same code even if it changes
                // meanwhile.
                String current = code;
                if (current.isEmpty()) continue;
                String request = new String(bytes, 0, packet.getLength(), StandardCharsets.US_ASCII);
                if (!request.equals("BADMINTON3D-LAN/1:" + current)) continue;
                // For example, probe "BADMINTON3D-LAN/1:ABC" with the server on port 40123 is
                // answered with "BADMINTON3D-LAN/1:ABC:40123", sent back to the probe's address
                // and port.
                byte[] answer = (request + ":" + server.getLocalPort()).getBytes(StandardCharsets.US_ASCII);
                discovery.send(new DatagramPacket(answer, answer.length, packet.getAddress(), packet.getPort()));
            }
        } catch (IOException error) {
            if (!closed) {
                events.emit(this, "error", 0, "");
                close();
            }
        }
    }

    /**
     * Drops silently for unknown or stopped guests and oversized data; data.length() counts chars,
     * so the writer rechecks the encoded byte length.
     */
    void send(int id, String data, boolean countInput) {
        Guest guest = guests.get(id);
        if (guest == null || guest.stopped || data == null || data.length() > MAX_FRAME) return;
        // countInput messages are dropped once 6 are queued; other messages queue up to 32, and a
        // full queue closes the guest.
        if (countInput && guest.outbound.size() >= 6) return;
        if (!guest.outbound.offer(data) && !countInput) guest.close();
    }

    void closeGuest(int id) {
        Guest guest = guests.get(id);
        if (guest != null) guest.close();
    }

    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        if (discovery != null) discovery.close();
        if (server != null) {
            try {
                server.close();
            } catch (IOException ignored) {
            }
        }
        // Iterating the concurrent map tolerates reader threads removing themselves meanwhile.
        for (Guest guest : guests.values()) guest.close();
        if (multicastLock != null && multicastLock.isHeld()) multicastLock.release();
    }

    private final class Guest implements AutoCloseable {
        final int id;
        final Socket socket;
        final ArrayBlockingQueue<String> outbound = new ArrayBlockingQueue<>(32);
        volatile boolean stopped;
        /**
         * Stays null until the handshake succeeds, in which case close only shuts the socket.
         */
        volatile Thread writer;

        Guest(int id, Socket socket) {
            this.id = id;
            this.socket = socket;
        }

        void read() {
            boolean active = false;
            try {
                socket.setTcpNoDelay(true);
                socket.setKeepAlive(true);
                socket.setSoTimeout(4_000);
                BufferedInputStream input = new BufferedInputStream(socket.getInputStream(), 8_192);
                OutputStream output = socket.getOutputStream();
                upgrade(input, output);
                // After the 4 s handshake limit, a guest silent for 12 s hits a timeout, which
                // ends the read loop like any IOException.
                socket.setSoTimeout(12_000);
                writer = new Thread(() -> write(output), "Badminton room sender");
                writer.start();
                // Ensures "left" is only emitted for guests that were announced with "guest".
                active = true;
                events.emit(LanHost.this, "guest", id, "");
                while (!stopped) {
                    // Client frames must be final and masked; fragmented and 64-bit lengths are refused.
                    int first = LanBridge.readByte(input);
                    int second = LanBridge.readByte(input);
                    int opcode = first & 0x0F;
                    // A first-byte high nibble of 0x80 means FIN set and reserved bits clear; the
                    // second byte's high bit is the mask flag.
                    if ((first & 0xF0) != 0x80 || (second & 0x80) == 0) {
                        throw new IOException("Invalid WebSocket frame");
                    }
                    int length = second & 0x7F;
                    if (length == 127) throw new IOException("Invalid frame length");
                    // 126 means a 16-bit big-endian length follows, e.g. bytes 0x01 0x00 give 256.
                    if (length == 126) length = (LanBridge.readByte(input) << 8) | LanBridge.readByte(input);
                    // Control opcodes (0x8 and up) may carry at most 125 bytes.
                    if (length > MAX_FRAME || opcode >= 0x8 && length > 125) throw new IOException("Invalid frame length");
                    byte[] mask = LanBridge.readBytes(input, 4);
                    byte[] payload = LanBridge.readBytes(input, length);
                    for (int i = 0; i < length; i++) payload[i] ^= mask[i % 4];
                    // Text frames are forwarded, close ends the loop, ping is answered with a pong
                    // carrying the same payload, pong is ignored, and binary or continuation
                    // frames drop the guest.
                    if (opcode == 0x1) events.emit(LanHost.this, "message", id, new String(payload, StandardCharsets.UTF_8));
                    else if (opcode == 0x8) break;
                    else if (opcode == 0x9) LanBridge.writeFrame(output, 0xA, payload, false);
                    else if (opcode != 0xA) throw new IOException("Unsupported WebSocket frame");
                }
            } catch (IOException ignored) {
            } finally {
                // Removal frees a slot for MAX_GUEST_SOCKETS; "left" is suppressed when the whole
                // host is closing.
                close();
                guests.remove(id);
                if (active && !closed) events.emit(LanHost.this, "left", id, "");
            }
        }

        void write(OutputStream output) {
            try {
                while (!stopped) {
                    // Blocks until data arrives; close interrupts this wait.
                    String data = outbound.take();
                    byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
                    // The IOException closes the guest, so one oversized message disconnects it.
                    if (bytes.length > MAX_FRAME) throw new IOException("Room message too large");
                    LanBridge.writeFrame(output, 0x1, bytes, false);
                }
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag that take cleared.
                Thread.currentThread().interrupt();
            } catch (IOException ignored) {
                close();
            }
        }

        @Override
        public void close() {
            // Closing the socket unblocks the reader, and interrupting the writer unblocks its
            // take.
            stopped = true;
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            if (writer != null) writer.interrupt();
        }
    }

    private static void upgrade(InputStream input, OutputStream output) throws IOException {
        // Only this exact request line is accepted.
        if (!LanBridge.readLine(input).equals("GET /lan/socket HTTP/1.1")) throw new IOException("Invalid room connection");
        Map<String, String> headers = new HashMap<>();
        // A handshake with more than 24 header lines before the blank line is refused.
        for (int i = 0; i < 24; i++) {
            String line = LanBridge.readLine(input);
            if (line.isEmpty()) {
                String key = headers.get("sec-websocket-key");
                // The key must be 22 base64 characters plus "==", as base64 of 16 bytes; requests
                // with an Origin header, which browsers add to WebSocket requests, are refused.
                if (key == null || !key.matches("[+/0-9A-Za-z]{22}==") || !"13".equals(headers.get("sec-websocket-version"))
                        || !"websocket".equalsIgnoreCase(headers.get("upgrade")) || headers.containsKey("origin")) {
                    throw new IOException("Invalid room handshake");
                }
                String accept = LanBridge.websocketAccept(key);
                output.write(("HTTP/1.1 101 Switching Protocols\r\n" +
                        "Upgrade: websocket\r\n" +
                        "Connection: Upgrade\r\n" +
                        "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                return;
            }
            int colon = line.indexOf(':');
            if (colon < 1) throw new IOException("Invalid room handshake");
            // Names are lowercased for lookup, values trimmed, and a repeated header keeps its
            // last value; a line with no colon, or a colon first, is refused.
            headers.put(line.substring(0, colon).toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
        }
        throw new IOException("Invalid room handshake");
    }
}

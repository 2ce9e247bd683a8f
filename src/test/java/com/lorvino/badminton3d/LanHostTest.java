package com.lorvino.badminton3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The rules that the room rests on, with a guest played over loopback.
@RunWith(RobolectricTestRunner.class)
public class LanHostTest {
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private LanHost host;
    private int port;

    @Before
    public void open() throws Exception {
        host = new LanHost(RuntimeEnvironment.getApplication(), 1, (from, type, id, text) -> events.add((type + " " + id + " " + text).trim()));
        host.code = "AB";
        new Thread(host::run).start();
        assertEquals("listening 0", next());
        port = Peer.port("AB");
    }

    @After
    public void close() {
        host.close();
    }

    private String next() throws InterruptedException {
        return events.poll(5, TimeUnit.SECONDS);
    }

    private Peer join() throws Exception {
        Peer peer = Peer.join(port);
        assertTrue(next().startsWith("guest "));
        return peer;
    }

    @Test
    public void probesWithAnotherOrAnEmptyCodeGetNoAnswer() throws Exception {
        assertNull(Peer.probe("AC"));
        host.code = "";
        assertNull(Peer.probe(""));
    }

    @Test
    public void badHandshakesAreRefusedWithNoEvent() throws Exception {
        String[][] requests = {
                {"/lan/other", Peer.HEADERS},
                {"/lan/socket", Peer.HEADERS.replace("dGhlIHNhbXBsZSBub25jZQ==", "dGhlIHNhbXBsZQ==")},
                {"/lan/socket", Peer.HEADERS.replace("Version: 13", "Version: 8")},
                {"/lan/socket", Peer.HEADERS.replace("Upgrade: websocket\r\n", "")},
                {"/lan/socket", Peer.HEADERS + "Origin: http://localhost\r\n"},
        };
        for (String[] request : requests) {
            try (Peer peer = new Peer(port, request[0], request[1])) {
                assertEquals(request[1], -1, peer.input.read());
            }
        }
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void closeAndBadFramesEndTheGuest() throws Exception {
        byte[][] frames = {
                {(byte) 0x88, (byte) 0x80, 0, 0, 0, 0}, // close
                {(byte) 0x81, 0x01, 'a'}, // unmasked
                {0x01, (byte) 0x81, 0, 0, 0, 0, 'a'}, // not final
                {(byte) 0xC1, (byte) 0x81, 0, 0, 0, 0, 'a'}, // RSV1 set
                {(byte) 0x81, (byte) 0xFF}, // 64-bit length
                {(byte) 0x81, (byte) 0xFE, 0x10, 0x01}, // 4097 bytes
        };
        for (byte[] frame : frames) {
            try (Peer peer = join()) {
                peer.output.write(frame);
                assertEquals(-1, peer.input.read());
                assertTrue(next().startsWith("left "));
            }
        }
    }

    @Test
    public void fifthGuestIsClosedAtOnce() throws Exception {
        Peer[] guests = {join(), join(), join(), join()};
        try (Peer fifth = new Peer(port, "/lan/socket", Peer.HEADERS)) {
            assertEquals(-1, fifth.input.read());
        }
        for (Peer guest : guests) guest.close();
    }

    @Test
    public void tooLongMessagesAreNotSent() throws Exception {
        try (Peer peer = join()) {
            host.send(1, "x".repeat(4097), false);
            host.send(1, "ok", false);
            assertEquals("81 ok", peer.frame());
            // 4096 chars, but more than 4096 bytes in UTF-8: the guest is dropped.
            host.send(1, "é".repeat(4096), false);
            assertEquals(-1, peer.input.read());
        }
    }
}

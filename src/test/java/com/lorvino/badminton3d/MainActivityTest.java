package com.lorvino.badminton3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import java.net.ConnectException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// What the room does, through the screen, with a guest played over loopback.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity screen = controller.get();

    @After
    public void leave() {
        controller.destroy();
    }

    private void host(String code) {
        screen.code.setText(code);
        screen.host.performClick();
    }

    private String await(String text) throws InterruptedException {
        for (int i = 0; i < 100 && !screen.log.getText().toString().contains(text); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String log = screen.log.getText().toString();
        assertTrue(log, log.contains(text));
        return log;
    }

    private int locks() {
        return shadowOf((WifiManager) screen.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getActiveLockCount();
    }

    @Test
    public void guestJoinsTalksAndIsDropped() throws Exception {
        screen.send.performClick();
        screen.drop.performClick();
        host("AB");
        await("listening");
        try (Peer guest = new Peer(Peer.port("AB"), "/lan/socket", Peer.HEADERS)) {
            String answer = guest.answer();
            assertTrue(answer, answer.startsWith("HTTP/1.1 101 ") && answer.contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\n"));
            await("guest 1");
            guest.send(0x1, "hello");
            await("message 1: hello");
            guest.send(0x9, "rally");
            assertEquals("8a rally", guest.frame());
            screen.message.setText("lost");
            screen.send.performClick();
            screen.guest.setText("1");
            screen.message.setText("hi");
            screen.send.performClick();
            assertEquals("81 hi", guest.frame());
            screen.drop.performClick();
            assertEquals(-1, guest.input.read());
            await("left 1");
        }
    }

    @Test
    public void roomIsFoundByItsCodeUntilClosed() throws Exception {
        host("AB");
        await("listening");
        assertEquals(1, locks());
        String answer = Peer.probe("AB");
        assertTrue(answer, answer.matches("BADMINTON3D-LAN/1:AB:\\d+"));
        int port = Peer.port("AB");
        try (Peer guest = Peer.join(port)) {
            await("guest 1");
            screen.closeRoom.performClick();
            assertEquals(-1, guest.input.read());
        }
        assertNull(Peer.probe("AB"));
        assertThrows(ConnectException.class, () -> new Socket(InetAddress.getLoopbackAddress(), port));
        assertEquals(0, locks());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("listening\nguest 1\n", screen.log.getText().toString());
    }

    @Test
    public void roomThatCannotOpenShowsError() throws Exception {
        try (DatagramSocket taken = new DatagramSocket(8766)) {
            host("AB");
            await("error");
        }
    }

    @Test
    public void newRoomShowsNoEventsOfTheOldOne() throws Exception {
        host("AB");
        await("listening");
        Peer guest = Peer.join(Peer.port("AB"));
        guest.send(0x1, "old");
        Thread.sleep(200);
        host("");
        assertEquals("listening\nlistening\n", await("listening\nlistening\n"));
    }
}

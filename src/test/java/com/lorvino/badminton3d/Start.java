package com.lorvino.badminton3d;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The start of the app here, with Robolectric in place of the phone; mvn test leaves it out by its name.
// mvn -q test -Dtest=Start -Dcode=AB -Dseconds=60 hosts a room under the code and prints each new line
// of the screen's log for that many seconds, then closes the room.
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws InterruptedException {
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen.code.setText(System.getProperty("code", ""));
        screen.host.performClick();
        int shown = 0;
        long end = System.currentTimeMillis() + 1_000L * Integer.getInteger("seconds", 60);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            String log = screen.log.getText().toString();
            System.out.print(log.substring(shown));
            shown = log.length();
            Thread.sleep(100);
        }
        screen.closeRoom.performClick();
    }
}

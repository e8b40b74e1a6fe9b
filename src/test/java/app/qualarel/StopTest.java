/*
 * Shares a file and pairs the display, then ends the session five ways: the Stop button, the
 * notification's Stop sharing action, the display's /end, an idle timeout and lost Wi-Fi. endsWith
 * waits for the service to go, then checks that the screen opens with the matching note above the
 * idle controls.
 */
package app.qualarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;

public class StopTest extends Session {
    private void endsWith(String note) throws Exception {
        assertTrue(Phone.await(() -> Phone.service() == null));
        // Pumps once more after the service is gone so the screen can show its final note.
        Phone.pump(50);
        assertTrue(text(), text().startsWith(note + "\n"));
        assertTrue(text().contains("[Share screen]\n[Share file]\n[Stop] (off)"));
    }

    @Test
    public void stopButton() throws Exception {
        share();
        tap("Stop");
        endsWith("Sharing stopped.");
    }

    @Test
    public void notificationStop() throws Exception {
        share();
        Notification shown = shadowOf(Phone.app().getSystemService(NotificationManager.class))
            .getNotification(42);
        assertEquals("Stop sharing", shown.actions[0].title);
        shown.actions[0].actionIntent.send();
        endsWith("Sharing stopped.");
    }

    @Test
    public void displayEnds() throws Exception {
        share();
        assertEquals(204, display.send("POST", "/end", "").status);
        endsWith("Display disconnected.");
    }

    @Test
    public void sessionExpires() throws Exception {
        share();
        // Idles the looper clock for 121 s with no traffic. The following file pick then meets the
        // expired session.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        pick(file("photo.png", 10), "Replace file");
        endsWith("Session expired. Start a new session to reconnect.");
    }

    @Test
    public void wifiLost() throws Exception {
        share();
        for (ConnectivityManager.NetworkCallback callback : shadowOf(
            Phone.app().getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
            // Every registered network callback hears that the Wi-Fi network returned by
            // Phone.wifi was lost.
            callback.onLost(wifi);
        }
        endsWith("Wi-Fi disconnected. Start a new session to reconnect.");
    }
}

/*
 * Drives the main screen through Session's helpers. It checks the idle controls, and that the
 * Wi-Fi hint appears only when no network is present. Then it shares a file, which shows the
 * address, PIN and security code until the display's pairing request is approved and the PIN is
 * gone.
 */
package app.qualarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends Session {
    @Test
    public void startShowsControlsAndTheWifiHintWithoutWifi() {
        assertTrue(text().contains("[Share screen]\n[Share file]\n[Stop] (off)"));
        assertFalse(text().contains("Wi-Fi"));
        shadowOf(Phone.app().getSystemService(ConnectivityManager.class)).clearAllNetworks();
        // The activity is rebuilt after the networks are cleared, so the new screen starts with no
        // Wi-Fi present.
        screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(text().contains("Connect to a private Wi-Fi network to share."));
    }

    @Test
    public void pickedFileShowsAddressPinAndTheDisplayToApprove() throws Exception {
        pick(file("clip.mp4", 1000), "Share file");
        awaitPin();
        assertTrue(text().contains("Open https://10.87.0.1:8765 on your display\nPIN "
            + CastService.state.pin + "\nSecurity code "));
        assertTrue(text().contains("Sharing clip.mp4"));
        assertTrue(text().contains("[Replace file]\n[Stop]\n"));
        int[] claimed = new int[1];
        Thread claim = askToPair(claimed);
        assertTrue(text().contains("Display 10.87.0.2 asks to connect.\n[Approve]\n[Deny]"));
        tap("Approve");
        Phone.await(() -> !claim.isAlive());
        // A 204 from the claim thread shows that Approve answered the display's waiting
        // /pair/claim request.
        assertEquals(204, claimed[0]);
        assertTrue(text().contains("Display 10.87.0.2\n"));
        assertFalse(text().contains("PIN"));
    }
}

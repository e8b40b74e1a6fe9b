/*
 * Checks pairing rules end to end through CastService. A denied display gets 403 and the PIN is
 * replaced. Repeated wrong PINs are throttled with 429 until the service ends after the tenth
 * miss. A second display is refused while the paired one keeps working.
 */
package app.qualarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;

public class PairingTest extends Session {
    @Test
    public void deniedDisplayGets403AndANewPin() throws Exception {
        pick(file("clip.mp4", 100), "Share file");
        awaitPin();
        String pin = CastService.state.pin;
        int[] claimed = new int[1];
        Thread claim = askToPair(claimed);
        tap("Deny");
        Phone.await(() -> !claim.isAlive());
        assertEquals(403, claimed[0]);
        assertTrue(Phone.await(() -> text().contains("Denied 10.87.0.2. Pairing code refreshed.")));
        assertNotEquals(pin, CastService.state.pin);
        // The denied display never got paired, so its status request answers 401.
        assertEquals(401, display.send("GET", "/status", null).status);
    }

    @Test
    public void wrongPinsBackOffThenLockTheSessionOut() throws Exception {
        pick(file("clip.mp4", 100), "Share file");
        awaitPin();
        String pin = CastService.state.pin;
        // Picks a six-digit code that cannot equal the live PIN: a PIN of 000000 gives 000001, any
        // other PIN gives 000000.
        String wrong = pin.equals("000000") ? "000001" : "000000";
        assertEquals(403, display.send("POST", "/pair", wrong).status);
        assertEquals(403, display.send("POST", "/pair", wrong).status);
        // The third miss already answers 429, so throttling begins after two wrong codes.
        assertEquals(429, display.send("POST", "/pair", wrong).status);
        // During the backoff even the right PIN waits, and uses up no attempt.
        assertEquals(429, display.send("POST", "/pair", pin).status);
        assertTrue(Phone.await(() -> text().contains("Wrong pairing code (3/10) from 10.87.0.2")));
        for (int miss = 4; miss <= 10; miss++) {
            // Advances the main looper clock before each further wrong code, 15 001 ms for misses
            // 4 to 6 and 60 001 ms for 7 to 10. Each try still answers 429.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(miss <= 6 ? 15_001 : 60_001));
            assertEquals(429, display.send("POST", "/pair", wrong).status);
        }
        assertTrue(Phone.await(() -> Phone.service() == null));
        Phone.pump(50);
        assertTrue(text().startsWith("Session closed after too many wrong pairing codes."));
    }

    @Test
    public void secondDisplayIsRefused() throws Exception {
        share();
        Display second = new Display("10.87.0.3", true);
        // A second address is turned away with 409 while one display is paired, and the first
        // keeps getting 200.
        assertEquals(409, second.send("POST", "/pair", "123456").status);
        assertEquals(200, display.send("GET", "/status", null).status);
    }
}

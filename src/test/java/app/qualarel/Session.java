/*
 * What the job tests share: the stand-in phone on Wi-Fi at 10.87.0.1 with the app's screen
 * started, a display at 10.87.0.2, and each session stopped and its port freed after the test.
 */
package app.qualarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Network;
import android.view.View;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public abstract class Session {
    Activity screen;
    Network wifi;
    Display display = new Display("10.87.0.2", true);

    @Before
    public void startScreen() throws Exception {
        wifi = Phone.wifi(Display.PHONE);
        screen = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stopSession() throws Exception {
        if (Phone.service() != null) {
            Phone.app().startService(new Intent(Phone.app(), CastService.class)
                .setAction(CastService.STOP));
        }
        Phone.await(() -> Phone.service() == null);
        Phone.await(() -> {
            try (ServerSocket socket = new ServerSocket(8765, 1, InetAddress.getByName(Display.PHONE))) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    void tap(String label) {
        View view = Phone.find(screen.getWindow().getDecorView(), label);
        assertNotNull(label, view);
        view.performClick();
    }

    String text() {
        return Phone.screen(screen);
    }

    /** Shares a file and pairs the display with it. */
    File share() throws Exception {
        File clip = file("clip.mp4", 1000);
        pick(clip, "Share file");
        awaitPin();
        pair();
        return clip;
    }

    static File file(String name, int size) throws Exception {
        File file = new File(Files.createTempDirectory("picked").toFile(), name);
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) bytes[i] = (byte) i;
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** Picks the file through the app's Share file (or Replace file) button. */
    void pick(File file, String button) {
        tap(button);
        var request = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, Phone.picked(file));
    }

    void awaitPin() throws Exception {
        assertEquals(true, Phone.await(() -> CastService.state.pin != null));
    }

    /** Sends the PIN and claims the token in the background; the phone still has to answer. */
    Thread askToPair(int[] claimed) throws Exception {
        Display.Response response = display.send("POST", "/pair", CastService.state.pin);
        assertEquals(202, response.status);
        Thread claim = new Thread(() -> {
            try {
                claimed[0] = display.send("POST", "/pair/claim", response.text()).status;
            } catch (Exception e) {
                claimed[0] = -1;
            }
        });
        claim.start();
        assertEquals(true, Phone.await(() -> CastService.state.pendingPeer != null));
        return claim;
    }

    /** Pairs the display: PIN, then Approve on the phone. */
    void pair() throws Exception {
        int[] claimed = new int[1];
        Thread claim = askToPair(claimed);
        tap("Approve");
        Phone.await(() -> !claim.isAlive());
        assertEquals(204, claimed[0]);
    }
}

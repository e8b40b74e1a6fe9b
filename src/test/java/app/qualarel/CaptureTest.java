package app.qualarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.display.DisplayManager;
import android.view.Display;

import org.junit.Test;
import org.robolectric.shadows.ShadowDisplay;

public class CaptureTest extends Session {
    /**
     * Share screen at 720p with phone audio: consent, pairing, then capture at the capped size;
     * a rotation resizes it and the display is told.
     */
    @Test
    public void shareScreenCapturesAtTheCappedSizeAndFollowsRotation() throws Exception {
        Display phone = Phone.app().getSystemService(DisplayManager.class).getDisplay(0);
        ShadowDisplay shadow = shadowOf(phone);
        shadow.setRealWidth(1440);
        shadow.setRealHeight(2560);
        tap("720p");
        tap("Share phone audio");
        tap("Share screen");
        var permissions = shadowOf(screen).getLastRequestedPermission();
        assertTrue(java.util.Arrays.asList(permissions.requestedPermissions)
            .contains(Manifest.permission.RECORD_AUDIO));
        shadowOf(screen.getApplication()).grantPermissions(permissions.requestedPermissions);
        screen.onRequestPermissionsResult(permissions.requestCode,
            permissions.requestedPermissions, new int[permissions.requestedPermissions.length]);
        var consent = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(consent.intent, Activity.RESULT_OK, Phone.grant());
        awaitPin();
        assertTrue(text().contains("Sharing Live screen\n"));
        pair();
        // Robolectric refuses playback capture, so the video goes on without audio.
        assertTrue(Phone.await(() -> text().contains("Sharing Live screen · 720x1280\n")));
        String[] status = display.send("GET", "/status", null).text().split("\n");
        assertEquals("live", status[1]);
        assertEquals("720x1280", status[3]);

        shadow.setRealWidth(2560);
        shadow.setRealHeight(1440);
        shadow.setRotation(1);
        Phone.pump(200);
        status = display.send("GET", "/status", null).text().split("\n");
        assertEquals("1280x720", status[3]);
    }
}

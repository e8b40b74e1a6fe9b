/*
 * Stand-in for the phone's user and its system screens: starts the real MainActivity on the
 * stand-in phone (Phone) and runs until "quit", printing the screen's text whenever it changes
 * and reading commands from standard input. The screen-capture consent is granted at once; the
 * file picker and permission requests wait for a command. Run through JUnitCore by stubs/phone
 * (not a *Test, so the test run skips it); -Dqualarel.wifi sets the Wi-Fi address.
 */
package app.qualarel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Commands come in through a queue filled by a daemon thread that reads standard input, and end of
 * input queues "quit". In each pass the loop either pumps the phone for 50 ms or handles one
 * command, then answers pending system requests and compares the screen text with the last one
 * printed. When the loop ends, the running service, if any, is stopped and pumped for 200 ms.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneDriver {
    private static final String HELP = "Commands: tap LABEL, pick PATH, allow, refuse, stop "
        + "(the notification's Stop), screenshot FILE.png, quit";

    private Activity screen;
    private Intent picker;
    private ShadowActivity.PermissionsRequest asked;

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(PhoneDriver.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Phone.wifi(System.getProperty("qualarel.wifi", "10.87.0.1"));
        screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) commands.add(line.trim());
            } catch (Exception ignored) {
            }
            commands.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        System.out.println(HELP);
        String shown = "";
        while (true) {
            String command = commands.poll();
            if (command == null) {
                Phone.pump(50);
            } else if (command.equals("quit")) {
                break;
            } else if (!command.isEmpty()) {
                try {
                    System.out.println(handle(command));
                } catch (Exception e) {
                    System.out.println(command + ": " + e);
                }
                Phone.pump(0);
            }
            answerSystem();
            String now = Phone.screen(screen);
            if (!now.equals(shown)) System.out.println("---\n" + now);
            shown = now;
        }
        if (Phone.service() != null) Phone.service().stopSelf();
        Phone.pump(200);
    }

    /** Grants the screen-capture consent; tells of an open picker or permission request. */
    private void answerSystem() {
        ShadowActivity activity = shadowOf(screen);
        Intent started = activity.peekNextStartedActivityForResult() == null
            ? null : activity.peekNextStartedActivityForResult().intent;
        if (started != null && Intent.ACTION_OPEN_DOCUMENT.equals(started.getAction())) {
            if (picker != started) System.out.println("File picker open: pick PATH");
            picker = started;
        } else if (started != null) {
            activity.getNextStartedActivityForResult();
            System.out.println("Screen capture allowed.");
            activity.receiveResult(started, Activity.RESULT_OK, Phone.grant());
        }
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        if (request != null && request != asked) {
            asked = request;
            System.out.println("Android asks for " + Arrays.toString(request.requestedPermissions)
                + ": allow or refuse");
        }
    }

    private String handle(String command) throws Exception {
        String[] parts = command.split(" ", 2);
        String argument = parts.length > 1 ? parts[1].trim() : "";
        switch (parts[0]) {
            case "tap":
                View view = Phone.find(screen.getWindow().getDecorView(), argument);
                if (view == null) return "No enabled \"" + argument + "\" on the screen.";
                view.performClick();
                return "Tapped " + argument + ".";
            case "pick":
                if (picker == null) return "No file picker is open: tap Share file first.";
                File file = new File(argument).getAbsoluteFile();
                if (!file.isFile()) return "No such file: " + file;
                shadowOf(screen).getNextStartedActivityForResult();
                shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, Phone.picked(file));
                picker = null;
                return "Picked " + file + ".";
            case "allow":
            case "refuse":
                if (asked == null) return "Android asks for nothing.";
                int[] results = new int[asked.requestedPermissions.length];
                boolean allow = parts[0].equals("allow");
                if (allow) shadowOf(Phone.app()).grantPermissions(asked.requestedPermissions);
                // Every requested permission gets the same answer here, while Android lets the
                // user answer each one.
                Arrays.fill(results, allow
                    ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    results);
                return allow ? "Allowed." : "Refused.";
            case "stop":
                for (Notification shown : shadowOf(Phone.app()
                    .getSystemService(NotificationManager.class)).getAllNotifications()) {
                    shown.actions[0].actionIntent.send();
                    return "Notification: " + shown.actions[0].title + ".";
                }
                return "No notification.";
            case "screenshot":
                View root = screen.getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()),
                    Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (OutputStream out = new FileOutputStream(argument)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                return "Saved " + argument + ".";
            default:
                return HELP;
        }
    }
}

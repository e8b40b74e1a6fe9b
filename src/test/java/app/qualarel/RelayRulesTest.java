/*
 * Runs a Relay directly on the phone's address and port, serving a fixed 100-byte clip and the
 * receiver page from the source tree, and sends raw requests through a Display. Each test gets a
 * fresh relay from start, which retries while the previous relay's port is still bound. The relay
 * is closed after the test. The tests cover header checks, cookie-guarded media, the page's
 * content-security hashes and the long-polling status endpoint.
 */
package app.qualarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.BindException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The Relay's request rules, over plain HTTP without approval, as the compatibility mode runs. */
public class RelayRulesTest {
    /**
     * Source of a 100-byte all-zero clip. Its shape is volatile because the test thread changes it
     * while the relay reads it to build status answers.
     */
    static final class Clip implements Relay.Source {
        final byte[] bytes = new byte[100];
        volatile String shape = "0x0";

        /**
         * Streams from offset to the end, so an offset of 40 yields the last 60 bytes.
         */
        public InputStream open(long offset) {
            return new ByteArrayInputStream(bytes, (int) offset, bytes.length - (int) offset);
        }

        public long size() {
            return bytes.length;
        }

        public String type() {
            return "video/mp4";
        }

        public String title() {
            return "clip";
        }

        public String shape() {
            return shape;
        }
    }

    final byte[] page;
    final Clip clip = new Clip();
    final Display display = new Display("10.87.0.2", false);
    Relay relay;

    public RelayRulesTest() throws Exception {
        // The path is relative, so the tests must run with the project root as working directory.
        page = Files.readAllBytes(Paths.get("src/main/assets/receiver.html"));
    }

    /**
     * A closed relay's port is freed only once its accept thread has woken, so a relay started
     * right after another may find the port busy for a moment.
     */
    static Relay start(Relay.Source source, byte[] page) throws Exception {
        // Up to 100 tries, 20 ms apart, so about two seconds, before the bind failure is rethrown.
        for (int tries = 1; ; tries++) {
            try {
                // Both callbacks and the TransferPower hold and release actions do nothing, so
                // only HTTP behaviour is exercised, timed by the real clock.
                Relay relay = new Relay((Inet4Address) InetAddress.getByName(Display.PHONE), Relay.PORT,
                    source, page, () -> { }, () -> { }, System::currentTimeMillis,
                    new TransferPower(System::currentTimeMillis, hold -> { }, () -> { }));
                relay.start();
                return relay;
            } catch (BindException e) {
                if (tries == 100) throw e;
                Thread.sleep(20);
            }
        }
    }

    @Before
    public void startRelay() throws Exception {
        relay = start(clip, page);
    }

    @After
    public void closeRelay() {
        relay.close();
    }

    @Test
    public void foreignHostOriginCrossSiteAndFormPostsAreRefused() throws Exception {
        // A foreign Host, a foreign Origin and a cross-site fetch are each refused on /health,
        // while the phone's own origin passes.
        assertEquals(403, display.send("GET", "/health", null, "Host: qualarel.example:8765").status);
        assertEquals(403, display.send("GET", "/health", null,
            "Origin: http://qualarel.example").status);
        assertEquals(200, display.send("GET", "/health", null,
            "Origin: http://10.87.0.1:8765").status);
        assertEquals(403, display.send("GET", "/health", null, "Sec-Fetch-Site: cross-site").status);
        // A cross-site request for the page itself as a top-level document is still served.
        assertEquals(200, display.send("GET", "/", null, "Sec-Fetch-Site: cross-site",
            "Sec-Fetch-Dest: document").status);
        // An extra X-Drift header makes even the correct PIN answer 403.
        assertEquals(403, display.send("POST", "/pair", relay.pin(), "X-Drift: 0").status);
        // A five-digit PIN is malformed and gets 400 rather than 403.
        assertEquals(400, display.send("POST", "/pair", "12345").status);
    }

    @Test
    public void mediaNeedsThePairingCookie() throws Exception {
        assertEquals(401, display.send("GET", "/media/1", null).status);
        assertEquals(204, display.send("POST", "/pair", relay.pin()).status);
        String cookie = display.cookie;
        // Swaps the cookie's last character (A becomes B, anything else becomes A), keeping its
        // length but breaking the match.
        display.cookie = cookie.substring(0, cookie.length() - 1)
            + (cookie.endsWith("A") ? "B" : "A");
        assertEquals(401, display.send("GET", "/media/1", null).status);
        display.cookie = cookie;
        // With the real cookie, the whole 100-byte clip comes back.
        assertEquals(100, display.send("GET", "/media/1", null).body.length);
    }

    private static String hash(String html, String open, String close) throws Exception {
        // Base64 of the SHA-256 of the text strictly between the first open tag and the next close
        // tag, the form a CSP hash source takes.
        int start = html.indexOf(open) + open.length();
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256")
            .digest(html.substring(start, html.indexOf(close, start))
                .getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void pageAllowsOnlyItsOwnStyleAndScript() throws Exception {
        Display.Response response = display.send("GET", "/", null);
        String html = new String(page, StandardCharsets.UTF_8);
        String policy = response.headers.get("content-security-policy");
        assertTrue(policy, policy.contains("style-src 'sha256-"
            + hash(html, "<style>", "</style>") + "';"));
        assertTrue(policy, policy.contains("script-src 'sha256-"
            + hash(html, "<script>", "</script>") + "';"));
        // The body must equal the page byte for byte, so the hashes computed here match what a
        // browser receives.
        assertEquals(html, response.text());
    }

    /**
     * Runs one GET on its own thread and stores the body, or the exception text, in answer[0], so
     * the test can see whether a long poll is still waiting.
     */
    private Thread poll(String path, String[] answer) {
        Thread poll = new Thread(() -> {
            try {
                answer[0] = display.send("GET", path, null).text();
            } catch (Exception e) {
                answer[0] = e.toString();
            }
        });
        poll.start();
        return poll;
    }

    @Test
    public void statusPollAnswersOnANewRevisionOrShape() throws Exception {
        assertEquals(204, display.send("POST", "/pair", relay.pin()).status);
        // A status answer has five lines: revision 1, media type, an empty line, shape and title.
        assertEquals("1\nvideo/mp4\n\n0x0\nclip", display.send("GET", "/status", null).text());
        String[] answer = new String[1];
        // Asking after revision 1 with the current shape gives nothing new, so the poll is still
        // blocked after 500 ms.
        Thread waiting = poll("/status?after=1&shape=0x0", answer);
        waiting.join(500);
        assertTrue(waiting.isAlive());
        clip.shape = "360x640";
        // The new shape plus layoutChanged wakes the poll with the same revision and shape
        // 360x640.
        relay.layoutChanged();
        waiting.join(5000);
        assertEquals("1\nvideo/mp4\n\n360x640\nclip", answer[0]);
        waiting = poll("/status?after=1&shape=360x640", answer);
        waiting.join(500);
        assertTrue(waiting.isAlive());
        // Replacing the source raises the revision to 2 and reports the new clip's 0x0 shape.
        relay.replace(new Clip());
        waiting.join(5000);
        assertEquals("2\nvideo/mp4\n\n0x0\nclip", answer[0]);
    }
}

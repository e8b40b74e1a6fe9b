package app.qualarel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class FileShareTest extends Session {
    @Test
    public void displayFetchesTheFileWholeAndByRange() throws Exception {
        byte[] bytes = Files.readAllBytes(share().toPath());
        Display.Response whole = display.send("GET", "/media/1", null);
        assertEquals(200, whole.status);
        assertEquals("video/mp4", whole.headers.get("content-type"));
        assertArrayEquals(bytes, whole.body);
        String[][] ranges = {
            {"bytes=10-19", "bytes 10-19/1000"}, {"bytes=990-", "bytes 990-999/1000"},
            {"bytes=-5", "bytes 995-999/1000"}};
        for (String[] range : ranges) {
            Display.Response part = display.send("GET", "/media/1", null, "Range: " + range[0]);
            assertEquals(206, part.status);
            assertEquals(range[1], part.headers.get("content-range"));
            String[] span = range[1].substring(6, range[1].indexOf('/')).split("-");
            assertArrayEquals(Arrays.copyOfRange(bytes, Integer.parseInt(span[0]),
                Integer.parseInt(span[1]) + 1), part.body);
        }
        assertEquals(416, display.send("GET", "/media/1", null, "Range: bytes=1000-").status);
    }

    @Test
    public void replacementIsServedAndAFileThatFailsKeepsIt() throws Exception {
        share();
        pick(file("photo.png", 300), "Replace file");
        assertTrue(Phone.await(() -> text().contains("Sharing photo.png")));
        assertEquals(404, display.send("GET", "/media/1", null).status);
        Display.Response photo = display.send("GET", "/media/2", null);
        assertEquals("image/png", photo.headers.get("content-type"));
        assertEquals(300, photo.body.length);
        pick(file("empty.mp3", 0), "Replace file");
        assertTrue(Phone.await(() -> text().startsWith(
            "Could not open that file. The previous item is still shared.")));
        assertEquals(200, display.send("GET", "/media/2", null).status);
        assertTrue(display.send("GET", "/status", null).text().startsWith("2\nimage/png\n"));
    }

    @Test
    public void documentTakesOnlyMediaAndCleansItsTitle() throws Exception {
        assertThrows(IOException.class,
            () -> new Document(Phone.app(), Phone.picked(file("page.html", 10)).getData()));
        File named = file("\tclip\u200fone.mp4", 10);
        assertEquals("clip one.mp4", new Document(Phone.app(), Phone.picked(named).getData()).title());
        File longName = file("v".repeat(200) + ".mp4", 10);
        assertEquals(160, new Document(Phone.app(), Phone.picked(longName).getData()).title().length());
    }

    @Test
    public void compatibilityModeSharesOverPlainHttp() throws Exception {
        tap("Compatibility mode (plain HTTP)");
        display = new Display("10.87.0.2", false);
        pick(file("song.mp3", 500), "Share file");
        awaitPin();
        assertTrue(text().contains("Open http://10.87.0.1:8765 on your display"));
        assertEquals("QualaRel/1", display.send("GET", "/health", null).text());
        assertTrue(display.send("GET", "/", null).text().startsWith("<!doctype html>"));
        pair();
        assertEquals(500, display.send("GET", "/media/1", null).body.length);
    }
}

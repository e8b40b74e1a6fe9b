package app.qualarel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

/** The live stream: LiveFeed's rules and the fMP4 boxes that Avc writes, with real H.264. */
public class LiveTest {
    // A 32x32 baseline H.264 stream: SPS, PPS, IDR, P, SPS, PPS, IDR, P.
    static final List<byte[]> UNITS;

    static {
        try {
            UNITS = Avc.units(LiveTest.class.getResourceAsStream("/clip.h264").readAllBytes());
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** One encoder output buffer: the unit behind a 4-byte start code. */
    static byte[] annexB(int unit) {
        byte[] frame = new byte[UNITS.get(unit).length + 4];
        frame[3] = 1;
        System.arraycopy(UNITS.get(unit), 0, frame, 4, frame.length - 4);
        return frame;
    }

    static Avc format() {
        return new Avc(32, 32, UNITS.get(0), UNITS.get(1));
    }

    /** The boxes from..to as "type(children)", checking that their sizes add up. */
    static String tree(byte[] bytes, int from, int to) {
        List<String> out = new ArrayList<>();
        int at = from;
        while (at < to) {
            int size = ByteBuffer.wrap(bytes, at, 4).getInt();
            String type = new String(bytes, at + 4, 4, StandardCharsets.US_ASCII);
            assertTrue(type, size >= 8 && at + size <= to);
            int skip = switch (type) {
                case "moov", "trak", "mdia", "minf", "dinf", "stbl", "mvex", "moof", "traf" -> 0;
                case "stsd", "dref" -> 8;
                case "avc1" -> 78;
                case "mp4a" -> 28;
                default -> -1;
            };
            out.add(skip < 0 ? type : type + "(" + tree(bytes, at + 8 + skip, at + size) + ")");
            at += size;
        }
        assertEquals(to, at);
        return String.join(" ", out);
    }

    static final String VIDEO = "trak(tkhd mdia(mdhd hdlr minf(vmhd dinf(dref(url )) "
        + "stbl(stsd(avc1(avcC)) stts stsc stsz stco))))";

    @Test
    public void initSegmentsAndFragmentsAreWholeBoxTrees() throws Exception {
        Avc video = format();
        assertEquals("avc1.42c00a", video.codec);
        assertEquals("ftyp moov(mvhd " + VIDEO + " mvex(trex))", tree(video.init, 0, video.init.length));
        Avc both = new Avc(32, 32, UNITS.get(0), UNITS.get(1), new byte[] {0x11, (byte) 0x90},
            48000, 2);
        assertEquals("avc1.42c00a,mp4a.40.2", both.codec);
        assertEquals("ftyp moov(mvhd " + VIDEO + " trak(tkhd mdia(mdhd hdlr minf(smhd "
            + "dinf(dref(url )) stbl(stsd(mp4a(esds)) stts stsc stsz stco)))) mvex(trex trex))",
            tree(both.init, 0, both.init.length));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] sample = Avc.fromEncoder(annexB(2));
        new Avc.Writer(1).fragment(out, 3, 5000, 1000, true, sample);
        byte[] fragment = out.toByteArray();
        assertEquals("moof(mfhd traf(tfhd tfdt trun)) mdat", tree(fragment, 0, fragment.length));
        ByteBuffer boxes = ByteBuffer.wrap(fragment);
        int moof = boxes.getInt(0);
        int trun = moof - 32;
        assertEquals("trun", new String(fragment, trun + 4, 4, StandardCharsets.US_ASCII));
        assertEquals(3, boxes.getInt(20));
        assertEquals(5000, boxes.getLong(trun - 8));
        assertEquals(moof + 8, boxes.getInt(trun + 16));
        assertEquals(1000, boxes.getInt(trun + 20));
        assertEquals(sample.length, boxes.getInt(trun + 24));
        assertEquals(0x02000000, boxes.getInt(trun + 28));
        assertArrayEquals(sample, Arrays.copyOfRange(fragment, moof + 8, fragment.length));
    }

    /** The fragments after the init segment, each as its sample flags and its data. */
    static List<Object[]> fragments(byte[] stream, int from) {
        List<Object[]> out = new ArrayList<>();
        ByteBuffer boxes = ByteBuffer.wrap(stream);
        while (from < stream.length) {
            int moof = boxes.getInt(from);
            int data = boxes.getInt(from + moof);
            out.add(new Object[] {boxes.getInt(from + moof - 4) == 0x02000000,
                Arrays.copyOfRange(stream, from + moof + 8, from + moof + data)});
            from += moof + data;
        }
        return out;
    }

    @Test
    public void liveStreamReachesThePairedDisplayFromAKeyFrame() throws Exception {
        LiveFeed feed = new LiveFeed();
        feed.format(format());
        Relay relay = RelayRulesTest.start(feed, new byte[0]);
        try {
            Display display = new Display("10.87.0.2", false);
            assertEquals(204, display.send("POST", "/pair", relay.pin()).status);
            assertEquals("1\nlive\navc1.42c00a\n0x0\nLive screen",
                display.send("GET", "/status", null).text());
            Thread frames = new Thread(() -> {
                for (int i = 0; i < 60; i++) {
                    feed.frame(i * 100_000L, i % 2 == 1, Avc.fromEncoder(annexB(i % 2 == 1 ? 2 : 3)));
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            });
            frames.start();
            byte[] stream = display.send("GET", "/media/1", null).body;
            byte[] init = format().init;
            assertArrayEquals(init, Arrays.copyOf(stream, init.length));
            List<Object[]> fragments = fragments(stream, init.length);
            assertTrue(fragments.size() >= 2);
            assertEquals(true, fragments.get(0)[0]);
            assertArrayEquals(Avc.fromEncoder(annexB(2)), (byte[]) fragments.get(0)[1]);
            assertEquals(false, fragments.get(1)[0]);
            assertArrayEquals(Avc.fromEncoder(annexB(3)), (byte[]) fragments.get(1)[1]);
        } finally {
            relay.close();
        }
    }

    @Test
    public void overflowDropsTheBacklogUntilTheNextKeyFrame() throws Exception {
        LiveFeed feed = new LiveFeed();
        feed.format(format());
        CountDownLatch reading = new CountDownLatch(1);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        OutputStream display = new OutputStream() {
            @Override
            public void write(int value) {
                write(new byte[] {(byte) value}, 0, 1);
            }

            @Override
            public void write(byte[] bytes, int offset, int length) {
                try {
                    // The display reads the init segment, then stalls until let go.
                    if (written.size() > 0) reading.await();
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (written) {
                    written.write(bytes, offset, length);
                }
            }
        };
        Thread sender = new Thread(() -> {
            try {
                feed.send(display);
            } catch (Exception ignored) {
            }
        });
        sender.start();
        while (written.size() == 0) Thread.sleep(10);
        feed.frame(0, false, new byte[] {0});
        feed.frame(0, true, new byte[] {1});
        feed.frame(1000, false, new byte[] {2});
        Thread.sleep(200);
        for (int i = 0; i < 40; i++) feed.frame(2000 + i, false, new byte[] {3});
        feed.frame(3000, true, new byte[] {4});
        feed.frame(4000, false, new byte[] {5});
        reading.countDown();
        sender.join(10_000);
        List<Object[]> fragments;
        synchronized (written) {
            fragments = fragments(written.toByteArray(), format().init.length);
        }
        assertEquals(3, fragments.size());
        assertArrayEquals(new byte[] {1}, (byte[]) fragments.get(0)[1]);
        assertArrayEquals(new byte[] {2}, (byte[]) fragments.get(1)[1]);
        assertEquals(true, fragments.get(2)[0]);
        assertArrayEquals(new byte[] {4}, (byte[]) fragments.get(2)[1]);
    }
}

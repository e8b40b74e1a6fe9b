package app.qualarel;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class Avc {
    private static final byte[] MATRIX =
            ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);

    final String codec;
    final byte[] init;
    final int sampleRate;
    final boolean hasAudio;

    private static byte[] ints(int... v) {
        ByteBuffer b = ByteBuffer.allocate(v.length * 4);
        for (int x : v) b.putInt(x);
        return b.array();
    }

    private static byte[] small(int... v) {
        ByteBuffer b = ByteBuffer.allocate(v.length * 2);
        for (int x : v) b.putShort((short) x);
        return b.array();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] join(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) n += p.length;
        ByteBuffer b = ByteBuffer.allocate(n);
        for (byte[] p : parts) b.put(p);
        return b.array();
    }

    private static byte[] box(String type, byte[]... payload) {
        int n = 8;
        for (byte[] p : payload) n += p.length;
        ByteBuffer b = ByteBuffer.allocate(n).putInt(n).put(ascii(type));
        for (byte[] p : payload) b.put(p);
        return b.array();
    }

    Avc(int width, int height, byte[] sps, byte[] pps) {
        this(width, height, sps, pps, null, 0, 0);
    }

    Avc(int width, int height, byte[] sps, byte[] pps, byte[] audioSpecificConfig, int audioSampleRate, int audioChannels) {
        if (width <= 0 || height <= 0 || sps == null || pps == null || sps.length < 4 || sps.length > 65535 || pps.length == 0 || pps.length > 65535) {
            throw new IllegalArgumentException("Invalid AVC parameter sets");
        }
        boolean hasAudioTrack = audioSpecificConfig != null && audioSpecificConfig.length >= 2 && audioSpecificConfig.length <= 64 && audioSampleRate > 0 && (audioChannels == 1 || audioChannels == 2);
        hasAudio = hasAudioTrack;
        sampleRate = hasAudioTrack ? audioSampleRate : 0;
        String video = String.format(Locale.US, "avc1.%02x%02x%02x", sps[1] & 0xff, sps[2] & 0xff, sps[3] & 0xff);
        codec = hasAudioTrack ? video + ",mp4a.40.2" : video;
        byte[] avcc = box(
                "avcC",
                new byte[]{1, sps[1], sps[2], sps[3], (byte) 0xff, (byte) 0xe1},
                small(sps.length), sps,
                new byte[]{1},
                small(pps.length), pps);
        byte[] avc1 = box(
                "avc1",
                new byte[6],
                small(1),
                new byte[16],
                small(width, height),
                ints(0x480000, 0x480000, 0),
                small(1),
                new byte[32],
                small(0x18, 0xffff),
                avcc);
        byte[] stbl = box(
                "stbl",
                box("stsd", ints(0, 1), avc1),
                box("stts", ints(0, 0)),
                box("stsc", ints(0, 0)),
                box("stsz", ints(0, 0, 0)),
                box("stco", ints(0, 0)));
        byte[] videoTrack = box(
                "trak",
                box("tkhd", ints(7, 0, 0, 1, 0, 0, 0, 0, 0, 0), MATRIX, ints(width << 16, height << 16)),
                box(
                        "mdia",
                        box("mdhd", ints(0, 0, 0, 1000000, 0), small(0x55c4, 0)),
                        box("hdlr", ints(0, 0), ascii("vide"), new byte[12], ascii("VideoHandler\0")),
                        box(
                                "minf",
                                box("vmhd", ints(1, 0, 0)),
                                box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))),
                                stbl)));
        byte[] mvhd = box(
                "mvhd",
                ints(0, 0, 0, 1000, 0, 0x10000, 0x1000000, 0, 0),
                MATRIX,
                new byte[24],
                ints(hasAudioTrack ? 3 : 2));
        byte[] trex = box("trex", ints(0, 1, 1, 0, 0, 0));
        byte[] moov;
        if (hasAudioTrack) {
            moov = box("moov", mvhd, videoTrack, buildAudioTrack(audioSpecificConfig, audioSampleRate, audioChannels), box("mvex", trex, box("trex", ints(0, 2, 1, 0, 0, 0))));
        } else {
            moov = box("moov", mvhd, videoTrack, box("mvex", trex));
        }
        init = join(box("ftyp", ascii("iso6"), ints(1), ascii("iso6avc1mp41")), moov);
    }

    private static byte[] buildAudioTrack(byte[] config, int sampleRate, int channels) {
        int configLen = config.length;
        byte[] esdsPayload = join(
                ints(0), // version + flags
                join(
                        new byte[]{3, (byte) (23 + configLen), 0, 0, 0},
                        join(
                                new byte[]{4, (byte) (15 + configLen), 0x40, 0x15, 0, 0, 0},
                                ints(128000, 128000),
                                join(new byte[]{5, (byte) configLen}, config)),
                        new byte[]{6, 1, 2}));
        byte[] esds = box("esds", esdsPayload);
        byte[] mp4a = box(
                "mp4a",
                new byte[6],
                small(1),
                new byte[8],
                small(channels, 16),
                ints(0),
                ints(sampleRate << 16),
                esds);
        byte[] stbl = box(
                "stbl",
                box("stsd", ints(0, 1), mp4a),
                box("stts", ints(0, 0)),
                box("stsc", ints(0, 0)),
                box("stsz", ints(0, 0, 0)),
                box("stco", ints(0, 0)));
        return box(
                "trak",
                box("tkhd", ints(7, 0, 0, 2, 0, 0, 0, 0, 0, 0x01000000), MATRIX, ints(0, 0)),
                box(
                        "mdia",
                        box("mdhd", ints(0, 0, 0, sampleRate, 0), small(0x55c4, 0)),
                        box("hdlr", ints(0, 0), ascii("soun"), new byte[12], ascii("SoundHandler\0")),
                        box(
                                "minf",
                                box("smhd", ints(0, 0)),
                                box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))),
                                stbl)));
    }

    static List<byte[]> units(byte[] frame) {
        List<byte[]> out = new ArrayList<>();
        int start = -1;
        for (int i = 2; i < frame.length; i++) {
            if (frame[i] == 1 && frame[i - 1] == 0 && frame[i - 2] == 0) {
                int startCode = i >= 3 && frame[i - 3] == 0 ? i - 3 : i - 2;
                if (start < 0 && startCode != 0) break;
                if (start >= 0 && startCode > start) out.add(Arrays.copyOfRange(frame, start, startCode));
                start = i + 1;
            }
        }
        if (start < 0) {
            ByteBuffer lengthPrefixed = ByteBuffer.wrap(frame);
            while (lengthPrefixed.remaining() >= 4) {
                int size = lengthPrefixed.getInt();
                if (size < 1 || size > lengthPrefixed.remaining()) {
                    out.clear();
                    break;
                }
                byte[] copy = new byte[size];
                lengthPrefixed.get(copy);
                out.add(copy);
            }
            return out.isEmpty() ? Collections.singletonList(frame) : out;
        }
        if (start < frame.length) out.add(Arrays.copyOfRange(frame, start, frame.length));
        return out;
    }

    static byte[] sample(List<byte[]> units) {
        int n = 0;
        for (byte[] bytes : units) n += bytes.length + 4;
        ByteBuffer b = ByteBuffer.allocate(n);
        for (byte[] bytes : units) b.putInt(bytes.length).put(bytes);
        return b.array();
    }

    static byte[] fromEncoder(byte[] frame) {
        if (frame.length < 5 || frame[0] != 0 || frame[1] != 0 || frame[2] != 0 || frame[3] != 1) {
            return sample(units(frame));
        }
        // Rewrite the 4-byte start codes in place as big-endian unit lengths.
        ByteBuffer b = ByteBuffer.wrap(frame);
        int start = 0;
        for (int i = 6; i < frame.length; i++) {
            if (frame[i] == 1 && frame[i - 1] == 0 && frame[i - 2] == 0) {
                int startCode = i - 3;
                if (frame[startCode] != 0) {
                    // 3-byte start code: restore the start codes already rewritten and copy instead
                    for (int pos = 0; pos < start; ) {
                        int size = b.getInt(pos);
                        b.putInt(pos, 1);
                        pos += size + 4;
                    }
                    return sample(units(frame));
                }
                b.putInt(start, startCode - start - 4);
                start = startCode;
            }
        }
        b.putInt(start, frame.length - start - 4);
        return frame;
    }


    static final class Writer {
        private final ByteBuffer header;
        Writer() { this(1); }
        Writer(int trackId) {
            byte[] trun = box("trun", ints(0x701, 1, 0, 0, 0, 0));
            byte[] traf = box(
                "traf",
                box("tfhd", ints(0x00020000, trackId)),
                box("tfdt", ints(0x01000000, 0, 0)),
                trun);
            byte[] moof = box("moof", box("mfhd", ints(0, 0)), traf);
            this.header = ByteBuffer.wrap(join(moof, ints(0, 0x6d646174)));
            header.putInt(moof.length - 16, header.capacity());
        }

        void fragment(OutputStream out, int sequence, long decodeTime, int duration,
                boolean keyFrame, byte[] sample) throws IOException {
            int off = header.capacity();
            header.putInt(20, sequence).putLong(off - 48, decodeTime);
            header.putInt(off - 20, duration).putInt(off - 16, sample.length);
            header.putInt(off - 12, keyFrame ? 0x02000000 : 0x01010000);
            header.putInt(off - 8, sample.length + 8);
            out.write(header.array());
            out.write(sample);
        }
    }
}

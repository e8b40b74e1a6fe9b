/*
 * Passes encoded video and audio packets from the capture side to one reader as fragments after
 * the format's init bytes. frame and audio push into the current sink queue. send installs a fresh
 * queue, which cuts off any earlier reader, and drains it until stop, five silent seconds, or a
 * newer reader. Video must open on a key frame, and overflow drops the backlog and waits for the
 * next one.
 */
package app.qualarel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

class LiveFeed implements Relay.Source {
    /**
     * Samples per AAC frame; each audio fragment moves audio time forward by this many samples.
     */
    private static final int AAC_FRAME_SAMPLES = 1024;

    private static final class Packet {
        final boolean audio;
        final long timestamp;
        final boolean key;
        final byte[] data;

        Packet(boolean audio, long timestamp, boolean key, byte[] data) {
            this.audio = audio;
            this.timestamp = timestamp;
            this.key = key;
            this.data = data;
        }
    }

    private volatile Avc format;
    private volatile boolean stopped;
    /**
     * Queue of the active reader, or null when none is attached.
     */
    private volatile ArrayBlockingQueue<Packet> sink;
    private final AtomicInteger queuedVideo = new AtomicInteger();
    private final AtomicInteger queuedAudio = new AtomicInteger();
    /**
     * True until a key frame is accepted; guarded by this object's lock.
     */
    private boolean waiting = true;

    @Override
    public String type() {
        return "live";
    }

    @Override
    public String title() {
        return "Live screen";
    }

    @Override
    public long size() {
        return -1;
    }

    @Override
    public String codec() {
        Avc current = format;
        return current == null ? "" : current.codec;
    }

    @Override
    public InputStream open(long offset) {
        throw new UnsupportedOperationException();
    }

    void format(Avc next) {
        format = next;
    }

    /**
     * No-op in this class; send calls it under the lock when a new reader attaches.
     */
    void requestKey() {
    }

    /**
     * No-op in this class; send calls it under the lock when the last reader's queue is released.
     */
    void idle() {
    }

    void finish() {
        stopped = true;
        sink = null;
    }

    /**
     * Once 36 video packets are queued or the queue is full, everything is cleared and a key frame
     * is needed again: a non-key frame is then dropped, and a key frame restarts the stream.
     */
    synchronized void frame(long timestamp, boolean key, byte[] data) {
        ArrayBlockingQueue<Packet> target = sink;
        if (target == null || (!key && waiting)) return;
        if (queuedVideo.get() >= 36 || target.remainingCapacity() == 0) {
            target.clear();
            queuedVideo.set(0);
            queuedAudio.set(0);
            waiting = true;
            if (!key) return;
        }
        waiting = false;
        if (target.offer(new Packet(false, timestamp, key, data))) queuedVideo.incrementAndGet();
    }

    synchronized void audio(long timestamp, byte[] data) {
        Avc current = format;
        ArrayBlockingQueue<Packet> target = sink;
        // Audio is dropped until video has started and is capped at 64 queued packets, so it
        // cannot crowd out video.
        if (current == null || !current.hasAudio || target == null || waiting) return;
        if (queuedAudio.get() >= 64) return;
        if (target.offer(new Packet(true, timestamp, true, data))) {
            queuedAudio.incrementAndGet();
        }
    }

    @Override
    public void send(OutputStream output) throws IOException {
        Avc current = format;
        if (current == null || stopped) return;
        // Capacity 112 also bounds the queue; when it fills, frame resets the stream.
        ArrayBlockingQueue<Packet> queue = new ArrayBlockingQueue<>(112);
        synchronized (this) {
            waiting = true;
            queuedVideo.set(0);
            queuedAudio.set(0);
            sink = queue;
        }
        try {
            synchronized (this) {
                if (sink != queue || stopped) return;
                requestKey();
            }
            output.write(current.init);
            output.flush();
            Avc.Writer video = new Avc.Writer(1);
            Avc.Writer audio = current.hasAudio ? new Avc.Writer(2) : null;
            // Cap on one video fragment's duration, in the microsecond units the audio arithmetic
            // uses: 2 s with audio and 0.2 s without.
            long maxVideoDuration = current.hasAudio ? 2_000_000L : 200_000L;
            Packet pendingVideo = null;
            // One fragment counter is shared by both tracks, so sequence numbers rise across audio
            // and video alike.
            int fragment = 0;
            long videoTimestamp = 0;
            long audioTimestamp = 0;
            long audioBase = Long.MIN_VALUE;
            while (!stopped && sink == queue) {
                Packet packet = queue.poll(5, TimeUnit.SECONDS);
                // Five seconds without any packet ends this reader's stream.
                if (packet == null) return;
                if (packet.audio) {
                    queuedAudio.updateAndGet(value -> value > 0 ? value - 1 : 0);
                    // Audio that arrives before the first video packet is discarded.
                    if (audio != null && pendingVideo != null) {
                        if (audioBase == Long.MIN_VALUE) {
                            audioBase = packet.timestamp;
                            audioTimestamp = 0;
                        } else if (current.sampleRate > 0) {
                            // At 48000 Hz, a packet 0.5 s after the base gives 24000 samples; if
                            // only 10240 were counted, 24000 exceeds 10240 + 12000, so audio time
                            // jumps to 24000.
                            long generated = (packet.timestamp - audioBase)
                                * current.sampleRate / 1_000_000L;
                            // Jump ahead when the source clock runs more than a quarter second past the counted samples.
                            if (generated > audioTimestamp
                                + current.sampleRate / 4) audioTimestamp = generated;
                        }
                        fragment++;
                        audio.fragment(output, fragment, audioTimestamp, AAC_FRAME_SAMPLES,
                            true, packet.data);
                        output.flush();
                        audioTimestamp += AAC_FRAME_SAMPLES;
                    }
                    continue;
                }
                queuedVideo.updateAndGet(value -> value > 0 ? value - 1 : 0);
                // Each video packet is held until the next arrives so its duration is the gap,
                // clamped between 1 ms and the cap: a gap of 33333 stays, and a gap of 0 becomes
                // 1000.
                if (pendingVideo == null) {
                    pendingVideo = packet;
                    continue;
                }
                int duration = (int) Math.max(1_000L, Math.min(
                    maxVideoDuration, packet.timestamp - pendingVideo.timestamp));
                fragment++;
                video.fragment(output, fragment, videoTimestamp, duration,
                    pendingVideo.key, pendingVideo.data);
                output.flush();
                videoTimestamp += duration;
                pendingVideo = packet;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                // Clears only if the sink is still this reader's queue, so a newer reader's queue
                // survives.
                if (sink == queue) {
                    sink = null;
                    queuedVideo.set(0);
                    queuedAudio.set(0);
                    idle();
                }
            }
        }
    }
}

/*
 * The live screen source. prepare registers the projection's stop callback and picks the capture
 * size; the first start runs an H.264 encoder fed by a virtual display of the projection and, when
 * phone audio is shared and allowed, an AAC encoder fed by playback capture. Encoder output goes
 * to LiveFeed as the format, video frames and audio frames. A rotation or size change of the
 * screen restarts the video encoder at the new size and runs onLayout. close releases everything.
 */
package app.qualarel;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

final class Capture extends LiveFeed {
    private static final int SAMPLE_RATE = 48_000;
    private static final int CHANNELS = 2;

    private final Context context;
    private final MediaProjection projection;
    private final boolean shareAudio;
    private final boolean mutePhone;
    private final Runnable onStopped;
    private final Runnable onLayout;
    private final HandlerThread thread = new HandlerThread("capture");
    private final Handler handler;
    private final DisplayManager displays;
    private final DisplayManager.DisplayListener rotation = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int id) {
        }

        @Override
        public void onDisplayRemoved(int id) {
        }

        @Override
        public void onDisplayChanged(int id) {
            if (id == Display.DEFAULT_DISPLAY) resize();
        }
    };
    private final MediaProjection.Callback stopped = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            onStopped.run();
        }
    };
    private int quality;
    private int width;
    private int height;
    private int density;
    private MediaCodec video;
    private Surface surface;
    private VirtualDisplay display;
    private AudioRecord record;
    private MediaCodec aac;
    private volatile boolean closed;
    private byte[] sps;
    private byte[] pps;
    private byte[] audioConfig;
    private boolean muted;

    Capture(Context context, MediaProjection projection, boolean shareAudio, boolean mutePhone,
            Runnable onStopped, Runnable onLayout) {
        this.context = context;
        this.projection = projection;
        this.shareAudio = shareAudio;
        this.mutePhone = mutePhone;
        this.onStopped = onStopped;
        this.onLayout = onLayout;
        thread.start();
        handler = new Handler(thread.getLooper());
        displays = context.getSystemService(DisplayManager.class);
    }

    /**
     * Android 14 wants the stop callback registered before the virtual display is made.
     */
    synchronized void prepare(int quality) {
        this.quality = quality;
        projection.registerCallback(stopped, handler);
        measure();
    }

    /**
     * Quality 2 caps the short side at 720 pixels, any other value at 1080, keeping the aspect
     * ratio with even sides. Returns whether the size changed.
     */
    private boolean measure() {
        DisplayMetrics metrics = new DisplayMetrics();
        displays.getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(metrics);
        int cap = quality == 2 ? 720 : 1080;
        double scale = Math.min(1.0, (double) cap
            / Math.min(metrics.widthPixels, metrics.heightPixels));
        int nextWidth = (int) Math.round(metrics.widthPixels * scale) & ~1;
        int nextHeight = (int) Math.round(metrics.heightPixels * scale) & ~1;
        density = metrics.densityDpi;
        boolean changed = nextWidth != width || nextHeight != height;
        width = nextWidth;
        height = nextHeight;
        return changed;
    }

    synchronized void start(int quality) throws IOException {
        if (video != null || closed) return;
        this.quality = quality;
        measure();
        startVideo();
        display = projection.createVirtualDisplay("QualaRel", width, height, density,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, handler);
        displays.registerDisplayListener(rotation, handler);
        if (shareAudio && context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED) {
            try {
                startAudio();
            } catch (IOException | RuntimeException e) {
                // Video goes on without phone audio when Android refuses to capture it.
                if (record != null) record.release();
                if (aac != null) aac.release();
                record = null;
                aac = null;
            }
        }
    }

    private void startVideo() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(
            MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, quality == 2 ? 4_000_000 : 8_000_000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
        // A still screen keeps producing frames, so the display's stream does not fall silent.
        format.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 100_000L);
        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        surface = codec.createInputSurface();
        codec.start();
        video = codec;
        sps = null;
        pps = null;
        new Thread(() -> drainVideo(codec), "capture-video").start();
    }

    private void startAudio() throws IOException {
        AudioPlaybackCaptureConfiguration playback =
            new AudioPlaybackCaptureConfiguration.Builder(projection)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                .build();
        AudioFormat pcm = new AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(SAMPLE_RATE)
            .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
            .build();
        int buffer = Math.max(16_384, AudioRecord.getMinBufferSize(SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT));
        record = new AudioRecord.Builder()
            .setAudioFormat(pcm)
            .setBufferSizeInBytes(buffer)
            .setAudioPlaybackCaptureConfig(playback)
            .build();
        MediaFormat format = MediaFormat.createAudioFormat(
            MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, CHANNELS);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE,
            MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 128_000);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, buffer);
        aac = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        aac.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        aac.start();
        record.startRecording();
        if (mutePhone) {
            context.getSystemService(AudioManager.class).adjustStreamVolume(
                AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
            muted = true;
        }
        AudioRecord source = record;
        MediaCodec codec = aac;
        new Thread(() -> drainAudio(source, codec), "capture-audio").start();
    }

    /**
     * The format goes out once the parameter sets are known and, while audio runs, its
     * AudioSpecificConfig too.
     */
    private synchronized void publishFormat() {
        if (sps == null || pps == null) return;
        if (aac == null) {
            format(new Avc(width, height, sps, pps));
        } else if (audioConfig != null) {
            format(new Avc(width, height, sps, pps, audioConfig, SAMPLE_RATE, CHANNELS));
        }
    }

    private synchronized void parameterSets(byte[]... chunks) {
        for (byte[] chunk : chunks) {
            if (chunk == null) continue;
            for (byte[] unit : Avc.units(chunk)) {
                int type = unit.length > 0 ? unit[0] & 0x1f : 0;
                if (type == 7) sps = unit;
                if (type == 8) pps = unit;
            }
        }
        publishFormat();
    }

    private static byte[] bytes(ByteBuffer buffer) {
        if (buffer == null) return null;
        byte[] data = new byte[buffer.remaining()];
        buffer.duplicate().get(data);
        return data;
    }

    private void drainVideo(MediaCodec codec) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            while (!closed && video == codec) {
                int index = codec.dequeueOutputBuffer(info, 100_000);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat format = codec.getOutputFormat();
                    parameterSets(bytes(format.getByteBuffer("csd-0")),
                        bytes(format.getByteBuffer("csd-1")));
                }
                if (index < 0) continue;
                ByteBuffer buffer = codec.getOutputBuffer(index);
                buffer.position(info.offset).limit(info.offset + info.size);
                byte[] data = bytes(buffer);
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    parameterSets(data);
                } else if (data.length > 0) {
                    frame(info.presentationTimeUs,
                        (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0,
                        Avc.fromEncoder(data));
                }
            }
        } catch (IllegalStateException released) {
            // The encoder was stopped by a resize or by close.
        }
    }

    private void drainAudio(AudioRecord source, MediaCodec codec) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            while (!closed) {
                int input = codec.dequeueInputBuffer(10_000);
                if (input >= 0) {
                    ByteBuffer buffer = codec.getInputBuffer(input);
                    int read = source.read(buffer, buffer.remaining());
                    codec.queueInputBuffer(input, 0, Math.max(read, 0),
                        System.nanoTime() / 1000, 0);
                }
                for (int index; (index = codec.dequeueOutputBuffer(info, 0)) >= 0; ) {
                    ByteBuffer buffer = codec.getOutputBuffer(index);
                    buffer.position(info.offset).limit(info.offset + info.size);
                    byte[] data = bytes(buffer);
                    codec.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        synchronized (this) {
                            audioConfig = data;
                            publishFormat();
                        }
                    } else if (data.length > 0) {
                        audio(info.presentationTimeUs, data);
                    }
                }
            }
        } catch (IllegalStateException released) {
            // The encoder or the recording was released by close.
        }
    }

    /**
     * LiveFeed calls this when a display attaches, so its stream opens on a fresh key frame.
     */
    @Override
    void requestKey() {
        MediaCodec codec = video;
        if (codec == null) return;
        Bundle parameters = new Bundle();
        parameters.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        try {
            codec.setParameters(parameters);
        } catch (IllegalStateException ignored) {
            // A resize is replacing this encoder.
        }
    }

    /**
     * Runs on the capture thread after a rotation or size change: the encoder restarts at the new
     * size, the virtual display follows, and onLayout lets the display reload.
     */
    private void resize() {
        synchronized (this) {
            if (closed || video == null || !measure()) return;
            MediaCodec old = video;
            Surface oldSurface = surface;
            try {
                startVideo();
            } catch (IOException | RuntimeException e) {
                onStopped.run();
                return;
            }
            display.resize(width, height, density);
            display.setSurface(surface);
            old.stop();
            old.release();
            if (oldSurface != null) oldSurface.release();
        }
        onLayout.run();
    }

    String dimensions() {
        return width + "x" + height;
    }

    @Override
    public String shape() {
        return dimensions();
    }

    boolean hasAudio() {
        return aac != null;
    }

    boolean isPhoneMuted() {
        return muted;
    }

    synchronized void close() {
        if (closed) return;
        closed = true;
        displays.unregisterDisplayListener(rotation);
        if (display != null) display.release();
        if (video != null) {
            video.stop();
            video.release();
            if (surface != null) surface.release();
        }
        if (record != null) {
            record.stop();
            record.release();
        }
        if (aac != null) {
            aac.stop();
            aac.release();
        }
        if (muted) {
            context.getSystemService(AudioManager.class).adjustStreamVolume(
                AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
            muted = false;
        }
        projection.unregisterCallback(stopped);
        projection.stop();
        thread.quitSafely();
        finish();
    }
}

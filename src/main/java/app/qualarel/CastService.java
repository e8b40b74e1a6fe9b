/*
 * Runs a foreground service that shares either a live screen capture or one content-provider media
 * item over private Wi-Fi through a Relay on port 8765. onStartCommand fixes the foreground type
 * from the first request, then hands setup to prepare on the single io thread. prepare finds a
 * site-local Wi-Fi address, watches that network, builds the source, loads the receiver page and
 * starts the relay. Status reaches the UI through the static state snapshot and observer, and
 * reaches the notification through showSession on the main thread. Stop requests go through end
 * and shutdown, which set ending once and call stopSelf; onDestroy then releases everything on io.
 */
package app.qualarel;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.Inet4Address;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class CastService extends Service {
    /**
     * Intent actions read by onStartCommand; any action other than STOP, APPROVE, DENY and LIVE
     * starts or replaces a file share.
     */
    static final String LIVE = "screen";
    static final String FILE = "file";
    static final String STOP = "stop";
    static final String APPROVE = "approve";
    static final String DENY = "deny";

    /**
     * Immutable snapshot handed to the UI; one constructor covers status-only moments without a
     * relay, the other copies a running session from the relay.
     */
    static final class State {
        final String address;
        final String scheme;
        final boolean encrypted;
        final String securityCode;
        final String peer;
        final String pendingPeer;
        final String pin;
        final String alert;
        final String title;
        final boolean screen;
        final String notice;
        final boolean busy;

        /**
         * Status-only snapshot used while preparing and after ending; alert is empty rather than
         * null.
         */
        State(String notice, boolean busy) {
            this.notice = notice;
            this.busy = busy;
            title = null;
            pendingPeer = null;
            peer = null;
            pin = null;
            securityCode = null;
            scheme = null;
            address = null;
            alert = "";
            encrypted = false;
            screen = false;
        }

        State(Relay relay, String title, boolean screen, String notice) {
            address = relay.address();
            scheme = relay.scheme();
            encrypted = relay.encrypted();
            securityCode = relay.securityCode();
            peer = relay.peer();
            pendingPeer = relay.pendingPeer();
            // The pairing pin is exposed only while no peer is connected, so it leaves the UI once
            // a display has paired.
            pin = peer == null ? relay.pin() : null;
            alert = relay.alert();
            this.title = title;
            this.screen = screen;
            this.notice = notice;
            busy = false;
        }
    }

    private static final String TAG = "QualaRel";
    private static final String CHANNEL = "sharing";
    /**
     * Replaced as a whole by publish; volatile so other threads read the newest snapshot without
     * locking.
     */
    static volatile State state = new State("", false);
    /**
     * Run after each publish on the caller's thread, which in the shown calls is always the main
     * thread; null means no listener.
     */
    static Runnable observer;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One worker thread serialises prepare, pairing decisions, file swaps, expiry checks and
     * teardown so they never overlap.
     */
    private final ScheduledThreadPoolExecutor io = new ScheduledThreadPoolExecutor(1);
    private volatile Capture capture;
    private volatile Relay relay;
    /**
     * Set once on the way down; every queued step checks it so work scheduled before a stop
     * neither republishes state nor restarts capture.
     */
    private volatile boolean ending;
    private String endNote = "Sharing stopped.";
    private volatile String title;
    private Inet4Address address;
    private int qualityMode;
    /**
     * Network whose address the relay binds to; set by wifi(this, this) and compared against in
     * the network callback.
     */
    private Network wifiNetwork;
    private ConnectivityManager.NetworkCallback networkCallback;
    private ScheduledFuture<?> expiry;
    /**
     * Zero until the first start request; afterwards it marks a running session and picks the
     * notification title.
     */
    private int serviceType;

    @Override
    public void onCreate() {
        NotificationChannel channel = new NotificationChannel(
            CHANNEL, "Sharing", NotificationManager.IMPORTANCE_LOW);
        // Pending expiry checks are dropped once io shuts down, and cancelled futures leave the
        // queue at once instead of waiting out their delay.
        io.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        io.setRemoveOnCancelPolicy(true);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    private void publish(State next) {
        state = next;
        Runnable current = observer;
        if (current != null) {
            current.run();
        }
    }

    /**
     * The Stop action sends STOP back to this service, where onStartCommand turns it into
     * shutdown; request codes 0 and 1 keep the two PendingIntents distinct.
     */
    private Notification notification(String text) {
        PendingIntent open = PendingIntent.getActivity(
            this, 0, new Intent(this, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stop = PendingIntent.getService(
            this, 1, new Intent(this, CastService.class).setAction(STOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        String mode = serviceType == ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
            ? "QualaRel · Live screen" : "QualaRel · Media";
        return new Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.status)
            .setOngoing(true)
            .setContentTitle(mode)
            .setContentText(text)
            .setContentIntent(open)
            .addAction(new Notification.Action.Builder(null, "Stop sharing", stop).build())
            .build();
    }

    /**
     * True if any non-VPN Wi-Fi network currently reports a captive portal; prepare refuses to
     * start in that case.
     */
    static boolean hasCaptivePortalWifi(Context context) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        if (manager == null) return false;
        for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            if (capabilities != null
                && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) {
                return true;
            }
        }
        return false;
    }

    static Inet4Address wifi(Context context) {
        return wifi(context, null);
    }

    private static Inet4Address wifi(Context context, CastService owner) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        if (manager == null) return null;
        for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            LinkProperties properties = manager.getLinkProperties(network);
            if (capabilities == null || properties == null
                || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                || capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL))
                continue;
            for (LinkAddress link : properties.getLinkAddresses()) {
                if (link.getAddress() instanceof Inet4Address
                    && link.getAddress().isSiteLocalAddress()) {
                    if (owner != null) owner.wifiNetwork = network;
                    return (Inet4Address) link.getAddress();
                }
            }
        }
        return null;
    }

    /**
     * Ends the session when the chosen network is lost, gains a captive portal, or stops carrying
     * the bound address; needs address and wifiNetwork already set by prepare.
     */
    private void watchWifi() {
        ConnectivityManager manager = getSystemService(ConnectivityManager.class);
        // clearCapabilities drops the builder's default requirements such as internet access, so a
        // local Wi-Fi without internet still matches; NOT_VPN is added back.
        NetworkRequest request = new NetworkRequest.Builder()
            .clearCapabilities()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build();
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onLost(Network lost) {
                if (lost.equals(wifiNetwork)) {
                    end("Wi-Fi disconnected. Start a new session to reconnect.");
                }
            }

            @Override
            public void onCapabilitiesChanged(Network changed, NetworkCapabilities capabilities) {
                if (changed.equals(wifiNetwork)
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) {
                    end("Public captive-portal Wi-Fi detected. Sharing stopped for safety.");
                }
            }

            @Override
            public void onLinkPropertiesChanged(Network changed, LinkProperties properties) {
                if (!changed.equals(wifiNetwork)) return;
                for (LinkAddress link : properties.getLinkAddresses()) {
                    // Any link address equal to the bound one keeps the session; otherwise the
                    // address the relay listens on is gone.
                    if (address.equals(link.getAddress())) return;
                }
                end("Wi-Fi address changed. Start a new session to reconnect.");
            }
        };
        manager.registerNetworkCallback(request, networkCallback);
        // Replays the current properties through the callback once, catching a change made between
        // picking the address and registering.
        LinkProperties properties = manager.getLinkProperties(wifiNetwork);
        if (properties == null) throw new IllegalStateException("Wi-Fi disconnected");
        networkCallback.onLinkPropertiesChanged(wifiNetwork, properties);
    }

    /**
     * Reschedules itself on io for exactly relay.remaining milliseconds; cancelling the earlier
     * future first keeps a single pending check even when onChanged calls this repeatedly.
     */
    private void checkExpiry() {
        if (ending || relay == null) return;
        if (expiry != null) expiry.cancel(false);
        long delay = relay.remaining();
        if (delay <= 0) {
            end("Session expired. Start a new session to reconnect.");
            return;
        }
        if (!io.isShutdown()) expiry = io.schedule(this::checkExpiry, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Relay change callback: refreshes the UI and, once a peer is connected, starts the live
     * capture on io at the chosen quality.
     */
    private void onChanged() {
        if (ending) return;
        showSession("");
        Relay current = relay;
        if (current == null || current.peer() == null) return;
        io.execute(() -> {
            if (ending) return;
            checkExpiry();
            Capture live = capture;
            if (live == null) return;
            try {
                live.start(qualityMode);
                // With audio and a muted phone this gives "Live screen · " plus the dimensions
                // plus " · Audio (phone muted)".
                title = "Live screen · " + live.dimensions()
                    + (live.hasAudio()
                    ? (live.isPhoneMuted() ? " · Audio (phone muted)" : " · Audio") : "");
                showSession("");
            } catch (Exception e) {
                Log.e(TAG, "Live capture start failed", e);
                end("Live video could not start. Try 720p or share a file.");
            }
        });
    }

    /**
     * Builds the snapshot on the main thread; skipped once ending so a late update cannot
     * overwrite the final notice.
     */
    private void showSession(String notice) {
        main.post(() -> {
            Relay current = relay;
            if (ending || current == null) return;
            State snapshot = new State(
                current, title, capture != null, notice
            );
            publish(snapshot);
            String text = snapshot.pendingPeer != null
                ? "Approve display " + snapshot.pendingPeer
                + " in QualaRel"
                : snapshot.peer == null
                ? "Waiting for your display" : "Sharing with " + snapshot.peer;
            // Same id as startForeground, so this updates the foreground notification in place.
            getSystemService(NotificationManager.class).notify(42, notification(text));
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, a STOP action, or any request arriving while ending tears the session
        // down.
        if (intent == null || STOP.equals(intent.getAction()) || ending) {
            shutdown("Sharing stopped.");
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (APPROVE.equals(action)) {
            Relay current = relay;
            // Pairing decisions run on io to stay ordered with other relay work; the isShutdown
            // check avoids a rejected execute after teardown.
            if (current != null && !io.isShutdown()) io.execute(current::approvePending);
            return START_NOT_STICKY;
        }
        if (DENY.equals(action)) {
            Relay current = relay;
            if (current != null && !io.isShutdown()) io.execute(current::denyPending);
            return START_NOT_STICKY;
        }
        boolean screen = LIVE.equals(action);
        // A started service accepts only a replacement file, and only for a file session whose
        // relay exists; other requests are ignored.
        if (serviceType != 0) {
            if (!screen && capture == null && relay != null) {
                io.execute(() -> {
                    try {
                        Relay.Source next = new Document(this, intent.getData());
                        title = next.title();
                        if (relay != null) relay.replace(next);
                    } catch (Exception ignored) {
                        // A failed open leaves the current source shared and only shows a notice.
                        showSession("Could not open that file. The previous item is still shared.");
                    }
                });
            }
            return START_NOT_STICKY;
        }
        // The type is fixed for the life of the service and decides between live-screen and media
        // wording.
        serviceType = screen
            ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION : ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE;
        try {
            // startForeground can throw when Android refuses a foreground start; the catch turns
            // that into a shutdown with a notice.
            startForeground(42, notification("Preparing to share"), serviceType);
            publish(new State("Preparing secure connection…", true));
            io.execute(() -> prepare(intent, screen));
        } catch (RuntimeException e) {
            shutdown("Android could not start sharing. Try again with QualaRel open.");
        }
        return START_NOT_STICKY;
    }

    @SuppressWarnings("deprecation")
    private static Intent readGrant(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return intent.getParcelableExtra("grant", Intent.class);
        }
        return intent.getParcelableExtra("grant");
    }

    /**
     * Runs on io. The order matters: a network check, then the address, which also sets
     * wifiNetwork for watchWifi, then the source, page, relay and expiry timer. Any failure ends
     * the session with a message matched to its cause.
     */
    private void prepare(Intent intent, boolean screen) {
        try {
            if (hasCaptivePortalWifi(this)) {
                end("Public captive-portal Wi-Fi detected. Switch to a trusted private Wi-Fi network.");
                return;
            }
            address = wifi(this, this);
            if (address == null) {
                end("Connect to a private Wi-Fi network and try again.");
                return;
            }
            watchWifi();
            Relay.Source source;
            if (screen) {
                Intent grant = readGrant(intent);
                if (grant == null) throw new IOException("Missing screen capture grant");
                MediaProjection projection = getSystemService(MediaProjectionManager.class)
                    .getMediaProjection(Activity.RESULT_OK, grant);
                if (projection == null) throw new IOException();
                // An explicit quality extra wins; otherwise compact true gives 2 and anything else
                // 0.
                qualityMode = intent.hasExtra("quality")
                    ? intent.getIntExtra("quality", 0)
                    : (intent.getBooleanExtra("compact", false)
                    ? 2 : 0);
                boolean shareAudio = intent.getBooleanExtra("shareAudio", false);
                boolean mutePhone = intent.getBooleanExtra("mutePhone", false);
                // The first callback ends the session when capture stops on the phone; the second
                // forwards layout changes to the relay once one exists.
                capture = new Capture(
                    this, projection, shareAudio, mutePhone,
                    () -> end("Screen sharing ended on the phone."),
                    () -> {
                        Relay current = relay;
                        if (current != null) current.layoutChanged();
                    });
                capture.prepare(qualityMode);
                title = "Live screen";
                source = capture;
            } else {
                Document document = new Document(this, intent.getData());
                source = document;
                title = document.title();
            }
            // Checked again because a network callback or capture stop may have requested an end
            // during the slow setup.
            if (ending) return;
            byte[] page;
            try (InputStream asset = getAssets().open("receiver.html")) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = asset.read(buffer)) > 0) output.write(buffer, 0, count);
                page = output.toByteArray();
            }
            PowerManager.WakeLock wakeLock = getSystemService(PowerManager.class)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "QualaRel:stream");
            // Not reference counted, so one release frees the lock however many acquires came
            // before.
            wakeLock.setReferenceCounted(false);
            TransferPower power = new TransferPower(
                SystemClock::elapsedRealtime,
                wakeLock::acquire,
                () -> { if (wakeLock.isHeld()) wakeLock.release(); });
            // The legacyHttp extra gives a null TLS session; otherwise a TlsSession is made for
            // the bound address.
            TlsSession session = intent.getBooleanExtra("legacyHttp", false)
                ? null : new TlsSession(address);
            // The disconnect callback shows a lockout message when the relay reports too many
            // wrong pairing codes, and a plain disconnect otherwise.
            relay = new Relay(address, Relay.PORT, source, page, this::onChanged, () -> {
                Relay current = relay;
                end(current != null && current.lockedOut()
                    ? "Session closed after too many wrong pairing codes." : "Display disconnected.");
            }, SystemClock::elapsedRealtime, power, session, true);
            // If ending arrived meanwhile, the relay is assigned but not started, so onDestroy
            // still closes it.
            if (ending) return;
            relay.start();
            showSession("");
            checkExpiry();
        } catch (BindException e) {
            Log.w(TAG, "Port 8765 is busy", e);
            end("Port 8765 is busy. Stop the other session and try again.");
        } catch (Exception e) {
            Log.e(TAG, "Session prepare failed (screen=" + screen + ")", e);
            end(screen ? "Screen sharing could not start. Try 720p or share a file."
                : "Choose a downloaded video, photo or song that supports seeking.");
        }
    }

    /**
     * Posts to the main thread so shutdown and stopSelf run there whichever thread asked.
     */
    private void end(String note) {
        main.post(() -> shutdown(note));
    }

    /**
     * Only the first call counts, so the first reason becomes endNote and is published by
     * onDestroy.
     */
    private void shutdown(String note) {
        if (ending) return;
        ending = true;
        endNote = note;
        stopSelf();
    }

    @Override
    public void onDestroy() {
        ending = true;
        io.execute(() -> {
            if (networkCallback != null) {
                try {
                    getSystemService(ConnectivityManager.class)
                        .unregisterNetworkCallback(networkCallback);
                } catch (RuntimeException ignored) {
                }
            }
            if (relay != null) relay.close();
            try {
                if (capture != null) capture.close();
            } finally {
                io.shutdown();
            }
        });
        stopForeground(STOP_FOREGROUND_REMOVE);
        publish(new State(endNote, false));
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

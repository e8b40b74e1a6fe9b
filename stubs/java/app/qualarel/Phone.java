/*
 * Stand-in for the phone that QualaRel runs on, with Robolectric as its host. It gives the app a
 * Wi-Fi network at a set address, a file picker's content:// Uris over local files, a screen
 * capture grant whose binder stands in for the system's media projection, and the system's part
 * of started services: each intent the app starts goes to one live CastService, which is
 * destroyed once it stops itself. The main looper and its clock are pumped in real time. Used by
 * PhoneDriver and by the tests.
 */
package app.qualarel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.URLConnection;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

final class Phone {
    static final String FILES = "app.qualarel.files";

    private static ServiceController<CastService> service;
    private static int startId;

    private Phone() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Connects the phone to one Wi-Fi network carrying address/24 and registers the file
     * provider; returns the network, so a caller can take it away again.
     */
    static Network wifi(String address) throws Exception {
        ShadowConnectivityManager connectivity =
            shadowOf(app().getSystemService(ConnectivityManager.class));
        connectivity.clearAllNetworks();
        Network network = ShadowNetwork.newInstance(87);
        connectivity.addNetwork(network, ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
            NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        ((ShadowNetworkCapabilities) Shadow.extract(capabilities))
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        connectivity.setNetworkCapabilities(network, capabilities);
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress(InetAddress.getByName(address), 24));
        connectivity.setLinkProperties(network, link);
        Robolectric.setupContentProvider(LocalFiles.class, FILES);
        service = null;
        return network;
    }

    /** The picker's answer for a local file. */
    static Intent picked(File file) {
        return new Intent().setData(new Uri.Builder().scheme("content").authority(FILES)
            .path(file.getAbsolutePath()).build());
    }

    /** The screen-capture consent's answer: its binder is a stand-in media projection. */
    static Intent grant() {
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Projection());
        return new Intent().putExtras(extras);
    }

    /** Hands each intent the app started to the one CastService, as Android would. */
    static void deliverServices() {
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            if (!CastService.class.getName().equals(intent.getComponent().getClassName())) continue;
            if (service == null) service = Robolectric.buildService(CastService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
        }
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }

    static CastService service() {
        return service == null ? null : service.get();
    }

    /** Lets the given real time pass on the main looper and its clock. */
    static void pump(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        deliverServices();
    }

    /** Pumps until the condition holds; false after ten seconds without it. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            if (condition.getAsBoolean()) return true;
            pump(20);
        }
        return condition.getAsBoolean();
    }

    /** The screen's visible text: buttons in brackets, boxes with their ticks. */
    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        visit(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void visit(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) visit(group.getChildAt(i), out);
        } else if (view instanceof TextView text && text.getText().length() > 0) {
            String label = text.getText().toString();
            if (view instanceof CheckBox box) label = (box.isChecked() ? "[x] " : "[ ] ") + label;
            else if (view instanceof Button) label = "[" + label + "]";
            out.append(label).append(view.isEnabled() ? "" : " (off)").append('\n');
        }
    }

    /** The visible, enabled view showing this label, or null. */
    static View find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), label);
                if (found != null) return found;
            }
        } else if (view instanceof TextView text && view.isEnabled()
            && text.getText().toString().equalsIgnoreCase(label)) {
            return view;
        }
        return null;
    }

    /** The file picker's documents: local files by absolute path. */
    public static final class LocalFiles extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return URLConnection.guessContentTypeFromName(uri.getPath());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] arguments,
                            String order) {
            File file = new File(uri.getPath());
            MatrixCursor cursor = new MatrixCursor(
                new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[] {file.getName(), file.length()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getPath()),
                ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] arguments) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * The system's side of one media projection: it allows audio and video and tells its
     * callback when it is stopped.
     */
    static final class Projection extends IMediaProjection.Stub {
        private IMediaProjectionCallback callback;
        private boolean stopped;

        @Override
        public void start(IMediaProjectionCallback callback) {
            this.callback = callback;
        }

        @Override
        public void stop() throws RemoteException {
            if (stopped) return;
            stopped = true;
            if (callback != null) callback.onStop();
        }

        @Override
        public boolean canProjectAudio() {
            return true;
        }

        @Override
        public boolean canProjectVideo() {
            return true;
        }

        @Override
        public boolean canProjectSecureVideo() {
            return false;
        }

        @Override
        public int applyVirtualDisplayFlags(int flags) {
            return flags;
        }

        @Override
        public void registerCallback(IMediaProjectionCallback callback) {
        }

        @Override
        public void unregisterCallback(IMediaProjectionCallback callback) {
        }

        @Override
        public android.app.ActivityOptions.LaunchCookie getLaunchCookie() {
            return null;
        }

        @Override
        public int getTaskId() {
            return -1;
        }

        @Override
        public void setLaunchCookie(android.app.ActivityOptions.LaunchCookie cookie) {
        }

        @Override
        public void setTaskId(int id) {
        }

        @Override
        public boolean isValid() {
            return !stopped;
        }

        @Override
        public void notifyVirtualDisplayCreated(int id) {
        }
    }
}

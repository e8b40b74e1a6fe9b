package app.qualarel;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

final class Document implements Relay.Source {
    private final ContentResolver resolver;
    private final Uri uri;
    private final String mime;
    private final String title;
    private final long length;

    Document(Context context, Uri uri) throws IOException {
        if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) throw new IOException();
        this.uri = uri;
        resolver = context.getContentResolver();
        String type = resolver.getType(uri);
        // Type is lowercased before matching, so "Video/MP4" passes as "video/mp4", while
        // "image/svg+xml" is rejected.
        if (type == null || !type.toLowerCase(Locale.US).matches(
            "((audio|video)/[a-z0-9.+_-]+|image/(png|jpeg|webp|gif|avif|bmp))")) throw new IOException();
        mime = type.toLowerCase(Locale.US);
        String display = null;
        try (Cursor cursor = resolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME },
            null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) display = cursor.getString(0);
        }
        // Control and format characters become spaces; the result is trimmed and cut to 160
        // characters, and an empty name falls back to "Shared media".
        String cleaned = display == null ? "" : display.replaceAll("[\\p{Cntrl}\\p{Cf}]", " ").trim();
        if (cleaned.length() > 160) cleaned = cleaned.substring(0, 160);
        title = cleaned.isEmpty() ? "Shared media" : cleaned;
        // The size comes from the file channel, so a zero size fails the constructor.
        try (FileInputStream input = open(0)) {
            length = input.getChannel().size();
        }
        if (length <= 0) throw new IOException();
    }

    @Override
    public String type() {
        return mime;
    }

    @Override
    public String title() {
        return title;
    }

    @Override
    public long size() {
        return length;
    }

    @Override
    public FileInputStream open(long offset) throws IOException {
        // Each call opens its own descriptor, so readers keep separate positions; the caller owns
        // the stream, and a failed seek closes it before rethrowing.
        ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, "r");
        if (descriptor == null) throw new FileNotFoundException();
        FileInputStream input = new ParcelFileDescriptor.AutoCloseInputStream(descriptor);
        try {
            input.getChannel().position(offset);
            return input;
        } catch (IOException | RuntimeException e) {
            input.close();
            throw e;
        }
    }
}

package com.evririx.surahalwaqia;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, sending ACCEPT_HEADER and refusing a response whose
 * type is one of UNACCEPTABLE_MIME_TYPES. Broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE); each carries the request's
 * extras back, among them AUTOPLAY, AUTOPLAY_INTENT and AUDIO_CACHE_FILENAME. A failed or
 * cancelled download leaves no file.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL =
            "com.evririx.surahalwaqia.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.evririx.surahalwaqia.extra.FROM_URI";
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * URLs whose running or queued downloads stop. onStartCommand adds one on the main thread;
     * the CANCEL intent drops it when it reaches the worker, after the downloads queued before it.
     */
    private final Set<String> cancelled =
            Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches the download the
     * worker is busy with.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The URL is dropped only when the CANCEL reaches the worker, so downloads of it
            // queued later run normally.
            cancelled.remove(fromUri);
            return;
        }
        // A download that was queued before the cancel but had not started is reported CANCELLED
        // without connecting.
        if (cancelled.contains(fromUri)) {
            broadcast("CANCELLED", intent);
            return;
        }
        broadcast("DOWNLOADING", intent);
        File file = new File(intent.getStringExtra("com.evririx.surahalwaqia.extra.TO_PATH"));
        boolean stopped = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept",
                    intent.getStringExtra("com.evririx.surahalwaqia.extra.ACCEPT_HEADER"));
            // Any code but 200 is an error, including a redirect HttpURLConnection did not follow.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(
                        connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            // The type is compared without its parameters: "text/html; charset=utf-8" is text/html.
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            ArrayList<String> refused = intent.getStringArrayListExtra(
                    "com.evririx.surahalwaqia.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the received type is lowercased, so the refused list must hold lowercase types.
            if (refused != null && refused.contains(type.toLowerCase(Locale.US))) {
                throw new IOException("Refused content type " + type);
            }
            // This is -1 when the server sends no length or the length exceeds an int. TOTAL_BYTES
            // then carries -1.
            long total = connection.getContentLength();
            long bytes = 0;
            long nextProgress = 0;
            try (InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    // The cancel is checked once per read of up to 8192 bytes, before writing, so
                    // the chunk in hand is dropped.
                    if (cancelled.contains(fromUri)) {
                        stopped = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    // Progress goes out at most twice a second, the first chunk's at once.
                    long now = SystemClock.elapsedRealtime();
                    // No PROGRESS is sent at the end, so the last PROGRESS_BYTES can be below
                    // TOTAL_BYTES before DOWNLOADED arrives.
                    if (now >= nextProgress) {
                        nextProgress = now + PROGRESS_INTERVAL_MILLIS;
                        // The copy keeps the progress extras off the request intent, which later
                        // broadcasts reuse.
                        broadcast("PROGRESS", new Intent(intent)
                                .putExtra("com.evririx.surahalwaqia.extra.PROGRESS_BYTES", bytes)
                                .putExtra("com.evririx.surahalwaqia.extra.TOTAL_BYTES", total));
                    }
                }
            }
        } catch (IOException e) {
            // A connect, HTTP or write failure can leave a partly written file, so it is removed.
            file.delete();
            broadcast("ERROR", new Intent(intent)
                    .putExtra("com.evririx.surahalwaqia.extra.ERROR_MESSAGE", e.getMessage()));
            return;
        } finally {
            // This runs on the error return as well.
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (stopped) {
            // The streams are already closed here, so the partial file can be deleted.
            file.delete();
            broadcast("CANCELLED", intent);
        } else {
            broadcast("DOWNLOADED", intent);
        }
    }

    /**
     * Sends the named FileDownloader broadcast with the extras of the given intent.
     */
    private void broadcast(String name, Intent extras) {
        Intent intent = new Intent("com.evririx.surahalwaqia.FileDownloader.broadcast." + name);
        // IntentFilter matching needs every category of the intent, so a receiver's filter must
        // list CATEGORY_DEFAULT too.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras go out, including FROM_URI and TO_PATH, so receivers can tell
        // downloads apart.
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

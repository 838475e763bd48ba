/*
 * Downloads one file per request on the IntentService worker thread. It reads FROM_URI and
 * TO_PATH, rejects HTTP error codes and unacceptable content types, and streams the body into
 * TO_PATH + ".part". The part file is renamed into place only when the copy ends without being
 * cancelled. Progress, outcome and errors go out as local broadcasts named BROADCAST plus a state
 * word, and each carries the request's extras so receivers can match it to their request. A CANCEL
 * intent is handled in onStartCommand on the main thread by cancelling the volatile token that the
 * copy loop polls.
 */
package com.lordezo.faresabbad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import unnamed.BasicCancelToken;
import unnamed.CancelToken;

/**
 * Service that downloads FROM_URI to TO_PATH over HTTP. The bytes go to a partial file that is
 * renamed to TO_PATH only once complete. Every broadcast copies the request's extras.
 */
public class FileDownloader extends IntentService {

    /**
     * Prefix of every broadcast action, followed by ERROR, DOWNLOADING, PROGRESS, CANCELLED or
     * DOWNLOADED.
     */
    private static final String BROADCAST = "com.lordezo.faresabbad.FileDownloader.broadcast.";
    private static final String CANCEL_ACTION = "com.lordezo.faresabbad.FileDownloader.action.CANCEL";
    /**
     * PROGRESS is sent at most this often.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    private volatile CancelToken task;
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (task != null) {
            task.cancel();
            task = null;
        }

        super.onDestroy();
    }

    private Intent broadcast(Intent request, String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request.getExtras());
        return intent;
    }

    private void sendError(Intent request, String message) {
        broadcaster.sendBroadcast(broadcast(request, "ERROR")
                .putExtra("com.lordezo.faresabbad.extra.ERROR_MESSAGE", message));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL has already been handled in onStartCommand, so here it is only skipped.
        if (intent == null || CANCEL_ACTION.equals(intent.getAction()))
            return;

        String from = intent.getStringExtra("com.lordezo.faresabbad.extra.FROM_URI");
        String to = intent.getStringExtra("com.lordezo.faresabbad.extra.TO_PATH");
        // Both the source and the target must be non-empty; otherwise an ERROR is sent and nothing
        // is opened.
        if (from == null || from.length() == 0 || to == null || to.length() == 0) {
            sendError(intent, "Nothing to download");
            return;
        }

        CancelToken token = new BasicCancelToken();
        task = token;
        // For TO_PATH "/x/a.mp3" the bytes go to "/x/a.mp3.part".
        File part = new File(to + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra("com.lordezo.faresabbad.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            // Codes of 400 and above end the request with an ERROR that holds the code and reason
            // phrase; the finally block still disconnects.
            int code = connection.getResponseCode();
            if (code >= 400) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.lordezo.faresabbad.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                sendError(intent, "Unacceptable content type " + type);
                return;
            }

            // DOWNLOADING is sent only after the status and type checks pass.
            broadcaster.sendBroadcast(broadcast(intent, "DOWNLOADING"));

            // total is -1 when the server gives no length, and is passed on as is in TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long transferred = 0;
            // Starting at 0 makes the first chunk always send PROGRESS.
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                int count;
                // The token is checked before every read, so a cancel takes effect within one
                // buffer of 16384 bytes once the current read returns.
                while (!token.isCancelled() && (count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                    transferred += count;
                    long now = System.currentTimeMillis();
                    // With a 500 ms interval, chunks arriving at 0, 200 and 600 ms after the first
                    // send PROGRESS at 0 and 600 only.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        broadcaster.sendBroadcast(broadcast(intent, "PROGRESS")
                                .putExtra("com.lordezo.faresabbad.extra.PROGRESS_BYTES", transferred)
                                .putExtra("com.lordezo.faresabbad.extra.TOTAL_BYTES", total));
                    }
                }
            }

            // A cancelled copy deletes the part file, so TO_PATH is left as it was.
            if (token.isCancelled()) {
                part.delete();
                broadcaster.sendBroadcast(broadcast(intent, "CANCELLED"));
            } else if (part.renameTo(new File(to))) {
                broadcaster.sendBroadcast(broadcast(intent, "DOWNLOADED"));
            } else {
                part.delete();
                sendError(intent, "Unable to write " + to);
            }
        } catch (IOException ex) {
            part.delete();
            sendError(intent, ex.toString());
        } finally {
            // task is cleared on every path, including the early HTTP and type returns.
            task = null;
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel acts here on the main thread, since the running download holds the worker thread.
        if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
            CancelToken token = task;
            if (token != null)
                token.cancel();

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}

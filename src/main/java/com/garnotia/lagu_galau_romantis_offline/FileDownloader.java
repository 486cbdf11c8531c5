/*
 * Handles queued requests one at a time on the IntentService worker thread, streaming each
 * response into its target file and broadcasting progress along the way. Cancel intents are
 * recorded on the main thread in onStartCommand before they are queued. The worker checks that
 * record before starting a request and after every read. Every broadcast copies the request's
 * extras so receivers can match it to its uri and path, and any outcome but DOWNLOADED deletes the
 * target file.
 */
package com.garnotia.lagu_galau_romantis_offline;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one uri at a time over HTTP into the path it is given, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts carrying the request's extras.
 * A CANCEL takes effect at once, in onStartCommand, for the downloads of its uri requested before it.
 */
public class FileDownloader extends IntentService {

    private static final int BUFFER_SIZE = 8192;
    /**
     * Progress is broadcast about every 64 KiB rather than on each 8 KiB read.
     */
    private static final long PROGRESS_STEP = 64 * 1024;

    /**
     * A concurrent map, because onStartCommand writes it on the main thread while the worker reads
     * it. A later cancel for the same uri replaces the earlier time.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel without a timestamp gets Long.MAX_VALUE, which cancels every request for that
        // uri, including ones sent later.
        if (intent != null && AudioCacheService.DOWNLOADER_CANCEL_ACTION.equals(intent.getAction()))
            cancelTimes.put(intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA), intent.getLongExtra(AudioCacheService.TIMESTAMP_EXTRA, Long.MAX_VALUE));
        // The superclass still queues the cancel, and onHandleIntent ignores it there.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent intent) {
        Long cancelTime = cancelTimes.get(intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA));
        // A request stamped 100 is cancelled by a cancel stamped 150, but one stamped 200
        // proceeds. Equal times cancel, and a request without a timestamp counts as 0, so any
        // recorded cancel stops it.
        return cancelTime != null && cancelTime >= intent.getLongExtra(AudioCacheService.TIMESTAMP_EXTRA, 0L);
    }

    private Intent broadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || AudioCacheService.DOWNLOADER_CANCEL_ACTION.equals(request.getAction()))
            return;
        if (isCancelled(request)) {
            broadcastManager.sendBroadcast(broadcast(AudioCacheService.DOWNLOADER_CANCELLED_ACTION, request));
            return;
        }
        broadcastManager.sendBroadcast(broadcast(AudioCacheService.DOWNLOADER_DOWNLOADING_ACTION, request));

        File file = new File(request.getStringExtra(AudioCacheService.TO_PATH_EXTRA));
        HttpURLConnection connection = null;
        String action = AudioCacheService.DOWNLOADER_DOWNLOADED_ACTION;
        String error = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(AudioCacheService.FROM_URI_EXTRA)).openConnection();
            String accept = request.getStringExtra(AudioCacheService.ACCEPT_HEADER_EXTRA);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            // Drops parameters and case, so "Audio/MPEG; charset=x" becomes "audio/mpeg" before
            // the unacceptable-type check.
            type = type != null ? type.split(";")[0].trim().toLowerCase() : "";
            ArrayList<String> unacceptable = request.getStringArrayListExtra(AudioCacheService.UNACCEPTABLE_MIME_TYPES_EXTRA);
            if (code < 200 || code >= 300)
                error = "HTTP " + code + " " + connection.getResponseMessage();
            else if (unacceptable != null && unacceptable.contains(type))
                error = "Unacceptable type " + type;
            else {
                // This is -1 when the length is unknown, so done never equals it and only the 64
                // KiB steps are reported.
                long total = connection.getContentLengthLong();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    long done = 0, reported = 0;
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        if (isCancelled(request)) {
                            // The partly written file is deleted below because the action is no
                            // longer DOWNLOADED.
                            action = AudioCacheService.DOWNLOADER_CANCELLED_ACTION;
                            break;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        // With total 100000 and full 8192-byte reads, the first report comes at
                        // 65536 and the last at 100000.
                        if (done - reported >= PROGRESS_STEP || done == total) {
                            reported = done;
                            Intent progress = broadcast(AudioCacheService.DOWNLOADER_PROGRESS_ACTION, request);
                            progress.putExtra(AudioCacheService.PROGRESS_BYTES_EXTRA, done);
                            progress.putExtra(AudioCacheService.TOTAL_BYTES_EXTRA, total);
                            broadcastManager.sendBroadcast(progress);
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // Also catches RuntimeExceptions, such as the ClassCastException the cast throws for a
            // uri that does not open an HTTP connection.
            error = e.toString();
        } finally {
            if (connection != null)
                connection.disconnect();
        }

        // An error takes precedence over both the default DOWNLOADED and a CANCELLED reached
        // earlier.
        if (error != null)
            action = AudioCacheService.DOWNLOADER_ERROR_ACTION;
        if (!AudioCacheService.DOWNLOADER_DOWNLOADED_ACTION.equals(action))
            file.delete();
        Intent result = broadcast(action, request);
        // Null when the download succeeded or was cancelled.
        result.putExtra(AudioCacheService.ERROR_MESSAGE_EXTRA, error);
        broadcastManager.sendBroadcast(result);
    }
}

package com.elsatec.pd;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Service that downloads FROM_URI over HTTP to TO_PATH, one request at a time on its own thread,
 * and reports with the local broadcasts com.elsatec.pd.FileDownloader.broadcast.* (DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED, ERROR), each carrying FROM_URI, TO_PATH and
 * AUDIO_CACHE_FILENAME back. The body goes to TO_PATH + ".part", which is renamed to TO_PATH only
 * once complete, so a failed or cancelled download leaves no partial file. The CANCEL action
 * cancels the download of FROM_URI at once, whether it is queued or running.
 */
public class FileDownloader extends Service {

    /**
     * There is one thread, so downloads run one at a time, in the order they were asked for.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    // The queued and running downloads by URI.
    private final Map<String, Download> downloads = new ConcurrentHashMap<>();
    private volatile int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // stopSelf(lastStartId) stops the service only if no start came after this id, so a newer
        // request keeps it running.
        lastStartId = startId;
        if ("com.elsatec.pd.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            Download download = downloads.get(intent.getStringExtra("com.elsatec.pd.extra.FROM_URI"));
            if (download != null)
                download.cancel();
        } else {
            Download download = new Download(intent);
            // A second request for the same URI replaces the first in the map. The first still
            // runs from the queue.
            downloads.put(download.fromUri, download);
            executor.execute(download);
        }
        // The service is not restarted after its process is killed, and pending requests are lost.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // After shutdown, queued downloads still run, but they see cancelled and skip the
        // transfer. A running download is disconnected.
        for (Download download : downloads.values())
            download.cancel();
        executor.shutdown();
        super.onDestroy();
    }

    // One request. cancel() decides it at once: it reports CANCELLED, takes the partial file's
    // name away and closes the connection on another thread (the platform's stream may hold a
    // lock while a read blocks); run then ends without a word. Once run has decided the outcome
    // (done), cancel does nothing.
    private final class Download implements Runnable {
        final Intent request;
        final String fromUri;
        final String toPath;
        final File part;
        private volatile boolean cancelled;
        private boolean done;
        private HttpURLConnection connection;

        Download(Intent request) {
            this.request = request;
            fromUri = request.getStringExtra("com.elsatec.pd.extra.FROM_URI");
            toPath = request.getStringExtra("com.elsatec.pd.extra.TO_PATH");
            part = new File(toPath + ".part");
        }

        /**
         * Runs under the same lock as the checks in run and download, so exactly one of CANCELLED
         * or the download's outcome is sent.
         */
        synchronized void cancel() {
            if (cancelled || done)
                return;
            cancelled = true;
            // The two-argument remove leaves a newer download of the same URI in place.
            downloads.remove(fromUri, this);
            part.delete();
            send(result("com.elsatec.pd.FileDownloader.broadcast.CANCELLED"));
            final HttpURLConnection c = connection;
            if (c != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        c.disconnect();
                    }
                }).start();
            }
        }

        @Override
        public void run() {
            boolean cancelledBeforeStart;
            // Held under the lock so that DOWNLOADING is never sent after CANCELLED.
            synchronized (this) {
                cancelledBeforeStart = cancelled;
                if (!cancelled)
                    send(result("com.elsatec.pd.FileDownloader.broadcast.DOWNLOADING"));
            }
            if (!cancelledBeforeStart)
                download();
            if (downloads.isEmpty())
                stopSelf(lastStartId);
        }

        private void download() {
            Intent outcome = null;
            long bytes = 0;
            long total = 0;
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(fromUri).openConnection();
                synchronized (this) {
                    // A cancel that came while connecting found no connection to close. The
                    // finally block disconnects it.
                    if (cancelled)
                        return;
                    connection = c;
                }
                String accept = request.getStringExtra("com.elsatec.pd.extra.ACCEPT_HEADER");
                if (accept != null)
                    c.setRequestProperty("Accept", accept);
                int status = c.getResponseCode();
                String type = c.getContentType();
                List<String> unacceptable = request.getStringArrayListExtra("com.elsatec.pd.extra.UNACCEPTABLE_MIME_TYPES");
                // Any status outside 200-299, such as 304 or 404, is an error, and its code goes
                // in HTTP_STATUS.
                if (status / 100 != 2) {
                    outcome = error("HTTP " + status + " " + c.getResponseMessage());
                    outcome.putExtra("com.elsatec.pd.extra.HTTP_STATUS", status);
                } else if (type != null && unacceptable != null &&
                        unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                    outcome = error("Unacceptable content type " + type);
                } else {
                    // An unknown length (-1) becomes 0, which also turns off the incomplete check
                    // below.
                    total = Math.max(0, c.getContentLengthLong());
                    // Starting at 0 makes the first chunk always send a report.
                    long lastProgress = 0;
                    try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[8192];
                        // cancelled is checked before each read. A read that is blocked when
                        // cancel comes is ended by the disconnect, which throws into the catch
                        // below.
                        for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                            bytes += n;
                            // At most five progress reports a second.
                            if (System.currentTimeMillis() - lastProgress >= 200) {
                                lastProgress = System.currentTimeMillis();
                                send(progress(bytes, total));
                            }
                        }
                    }
                    // The connection may end before the length the server gave.
                    if (bytes < total)
                        outcome = error("Incomplete download: " + bytes + " of " + total + " bytes");
                }
            } catch (IOException e) {
                outcome = error(String.valueOf(e));
            } finally {
                if (c != null)
                    c.disconnect();
            }
            // A cancel seen here wins, even one that broke the transfer with an IOException. No
            // outcome is sent, because cancel() has already sent CANCELLED.
            synchronized (this) {
                if (cancelled) {
                    part.delete();
                    return;
                }
                // From here on, cancel() does nothing, so the rename and the outcome cannot race
                // with it.
                done = true;
            }
            if (outcome == null && !part.renameTo(new File(toPath)))
                outcome = error("Unable to write " + toPath);
            // The partial file is gone before the outcome is told.
            part.delete();
            downloads.remove(fromUri, this);
            if (outcome == null) {
                // The final count is sent here because the last chunks may have fallen inside the
                // 200 ms gap.
                send(progress(bytes, total));
                outcome = result("com.elsatec.pd.FileDownloader.broadcast.DOWNLOADED");
                outcome.putExtra("com.elsatec.pd.extra.AUTOPLAY",
                        request.getBooleanExtra("com.elsatec.pd.extra.AUTOPLAY", false));
                Parcelable autoplayIntent = request.getParcelableExtra("com.elsatec.pd.extra.AUTOPLAY_INTENT");
                if (autoplayIntent != null)
                    outcome.putExtra("com.elsatec.pd.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            send(outcome);
        }

        private Intent result(String action) {
            Intent broadcastIntent = new Intent(action);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.elsatec.pd.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.elsatec.pd.extra.TO_PATH", toPath);
            broadcastIntent.putExtra("com.elsatec.pd.extra.AUDIO_CACHE_FILENAME",
                    request.getStringExtra("com.elsatec.pd.extra.AUDIO_CACHE_FILENAME"));
            return broadcastIntent;
        }

        private Intent progress(long bytes, long total) {
            Intent broadcastIntent = result("com.elsatec.pd.FileDownloader.broadcast.PROGRESS");
            broadcastIntent.putExtra("com.elsatec.pd.extra.PROGRESS_BYTES", bytes);
            broadcastIntent.putExtra("com.elsatec.pd.extra.TOTAL_BYTES", total);
            return broadcastIntent;
        }

        private Intent error(String message) {
            Intent broadcastIntent = result("com.elsatec.pd.FileDownloader.broadcast.ERROR");
            broadcastIntent.putExtra("com.elsatec.pd.extra.ERROR_MESSAGE", message);
            return broadcastIntent;
        }
    }

    private void send(Intent broadcastIntent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}

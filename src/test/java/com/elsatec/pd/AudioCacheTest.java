/*
 * Drives AudioCacheService as its clients do, through Host and local broadcasts, against an
 * HttpServer on the loopback address whose paths stand for the outcomes a download can have. Each
 * test registers a Host.Broadcasts for the actions it expects, acts, then awaits them in order and
 * clears the record between steps. The tests cover a good download with progress and autoplay,
 * failed and cancelled downloads, saving and reloading the cache, deletion, and eviction past
 * capacity. tearDown releases any response still held, then stops the services, the server and its
 * threads.
 */
package com.elsatec.pd;

import static com.elsatec.pd.CacheItem.Status.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.*;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

/** The audio cache as its clients use it, against an HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * A, D and X are the prefixes of the AudioCache broadcasts, the FileDownloader broadcasts and
     * the extras; the tests build full names by appending to them.
     */
    static final String A = "com.elsatec.pd.AudioCache.broadcast.", D = "com.elsatec.pd.FileDownloader.broadcast.",
            X = "com.elsatec.pd.extra.";
    /**
     * The seed of 1 gives the same 30000 bytes on every run, and downloaded files are compared
     * with them byte for byte.
     */
    final byte[] body = new byte[30000];
    /**
     * The /slow handlers block on this latch, and tearDown counts it down so that they end.
     */
    final CountDownLatch release = new CountDownLatch(1);
    /**
     * Each exchange gets its own thread, so a /slow response that is held open does not stop the
     * server from answering other requests.
     */
    final ExecutorService pool = Executors.newCachedThreadPool();
    HttpServer server;
    String base;
    AudioCacheService s;

    @Before
    public void setUp() throws IOException {
        new Random(1).nextBytes(body);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // /missing* 404, *html a page, /slow* 100 bytes then waits, /cut* 100 bytes of more.
        server.createContext("/", x -> {
            String p = x.getRequestURI().getPath();
            boolean missing = p.startsWith("/missing"), slow = p.startsWith("/slow");
            x.getResponseHeaders().set("Content-Type", p.endsWith("html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of -1 sends no body, as for the 404. A length of 0 makes /slow a chunked
            // body of open length. /cut declares all 30000 bytes but writes only 100, so its
            // download ends short.
            x.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : slow ? 0 : body.length);
            if (!missing)
                x.getResponseBody().write(body, 0, slow || p.startsWith("/cut") ? 100 : body.length);
            x.getResponseBody().flush();
            try {
                // A /slow response stays open after its first 100 bytes until release is counted
                // down or 20 s pass, which keeps its download running long enough to cancel it.
                if (slow)
                    release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            x.close();
        });
        server.setExecutor(pool);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        s = Host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // The latch is released first so that held handlers return before the server and the pool
        // are stopped.
        release.countDown();
        Host.stopAll();
        server.stop(0);
        pool.shutdownNow();
    }

    static Intent action(String name) {
        return new Intent("com.elsatec.pd.AudioCache.action." + name);
    }

    /**
     * await matches any recorded broadcast of the action, so the record is cleared here to keep
     * the next wait from seeing this one again.
     */
    static String path(Host.Broadcasts b, String action) throws InterruptedException {
        String path = b.await(action, 5000).getStringExtra(X + "TO_PATH");
        b.received.clear();
        return path;
    }

    /**
     * Marks keys k<from> up to k<to - 1> as QUEUED; for example, fill(s, 0, 3) adds k0, k1 and k2.
     * The tests use it to push the cache past its capacity.
     */
    static void fill(AudioCacheService s, int from, int to) {
        while (from < to)
            s.setItemState("k" + from++, QUEUED);
    }

    @Test
    public void downloadsOnceIntoTheCacheWithProgressAndAutoplay() throws Exception {
        Host.Broadcasts b = new Host.Broadcasts(A + "DOWNLOADING", A + "DOWNLOADED", A + "ALREADY_IN_CACHE", A + "SAVED");
        // A name made from nanoTime is new on each run, so no cache file saved by an earlier run
        // is read into this one.
        s.setCurrentFile("h" + System.nanoTime());
        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = new ArrayList<>();
        IntentFilter filter = new IntentFilter(D + "PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each PROGRESS broadcast records the download notification as it is at that moment, so
        // the last entry shows the final progress.
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                shown.add(shadowOf(nm).getNotification(R.id.audio_download_notification));
            }
        }, filter);
        String u = base + "a.mp3";
        PendingIntent play = PendingIntent.getBroadcast(Host.app(), 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        Intent download = action("DOWNLOAD").putExtra(X + "FROM_URI", u);
        Host.start(AudioCacheService.class, download.putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play));
        assertNotNull(b.await(A + "DOWNLOADING", 5000));
        String path = b.await(A + "DOWNLOADED", 5000).getStringExtra(X + "TO_PATH");
        assertNotNull(b.await(A + "SAVED", 5000));
        b.received.clear();
        CacheItem item = s.getCacheItem(u);
        assertEquals(DOWNLOADED, item.status);
        assertTrue(item.downloaded);
        assertEquals(new File(s.getCacheDirectory(), s.getFileName(u)).getPath(), path);
        assertEquals(path, item.path);
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
        assertEquals("play", shadowOf(Host.app()).getBroadcastIntents().get(0).getAction());
        Bundle last = shown.get(shown.size() - 1).extras;
        assertEquals(s.getFileName(u), last.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The last progress notification counts the whole body, all 30000 bytes.
        assertEquals(body.length, last.getInt(Notification.EXTRA_PROGRESS));
        // Asking again for a URI that is already cached answers ALREADY_IN_CACHE with the same
        // path and no new download.
        Host.start(AudioCacheService.class, action("DOWNLOAD").putExtra(X + "FROM_URI", u));
        assertEquals(path, path(b, A + "ALREADY_IN_CACHE"));
        Thread.sleep(5); // the cache's change and save times are in milliseconds
        s.download(base + "b.mp3");
        assertNotNull(b.await(A + "DOWNLOADED", 5000));
        assertNotNull(b.await(A + "SAVED", 5000)); // the cache hit left no download counted
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    @Test
    public void httpErrorUnacceptableTypeOrCutBodyEndsInErrorWithoutFile() throws Exception {
        Host.Broadcasts b = new Host.Broadcasts(D + "ERROR", A + "ERROR");
        // The three cases are a 404, a page whose text/html type is refused, and a body cut at 100
        // of 30000 bytes. Only the 404 reports an HTTP status; the others give -1.
        for (String name : new String[] {"missing.mp3", "page.html", "cut.mp3"}) {
            String u = base + name;
            assertTrue(s.download(u));
            Intent error = b.await(D + "ERROR", 5000);
            assertEquals(name.startsWith("missing") ? 404 : -1, error.getIntExtra(X + "HTTP_STATUS", -1));
            // A timeout of 0 gives await a single idle-and-check pass, so the AudioCache ERROR
            // must already have come with the FileDownloader one, carrying its message in FILE.
            assertEquals(error.getStringExtra(X + "ERROR_MESSAGE"), b.await(A + "ERROR", 0).getStringExtra(X + "FILE"));
            assertEquals(ERROR, s.getCacheItem(u).status);
            assertFalse(new File(s.getFilePath(u)).exists());
            assertFalse(new File(s.getFilePath(u) + ".part").exists());
            // The record is cleared so that the next name's await does not match this name's
            // broadcasts.
            b.received.clear();
        }
    }

    @Test
    public void cancelsRunningAndQueuedDownloadsAtOnceWithoutPartialFile() throws Exception {
        Host.Broadcasts b = new Host.Broadcasts(D + "DOWNLOADING", D + "CANCELLED");
        String running = base + "slow1.mp3", queued = base + "slow2.mp3";
        s.download(running);
        s.download(queued);
        assertEquals(running, b.await(D + "DOWNLOADING", 5000).getStringExtra(X + "FROM_URI"));
        File part = new File(s.getFilePath(running) + ".part");
        // Waiting for the .part file ensures that the running download has started writing before
        // it is cancelled.
        Host.until(part::exists);
        assertEquals(1, b.received.size()); // one request at a time
        // The queued download is cancelled first and the running one second; each must report
        // CANCELLED with its own URI within 2 s.
        for (String u : new String[] {queued, running}) {
            b.received.clear();
            s.cancelDownload(u);
            assertEquals(u, b.await(D + "CANCELLED", 2000).getStringExtra(X + "FROM_URI"));
            assertEquals(CANCELLED, s.getCacheItem(u).status);
        }
        // Cancelling the running download also removes its partial file and leaves no finished
        // one.
        assertFalse(part.exists());
        assertFalse(new File(s.getFilePath(running)).exists());
    }

    @Test
    public void savedCacheIsReadBackWholeByTheNextInstance() throws Exception {
        Host.Broadcasts b = new Host.Broadcasts(A + "SAVED", A + "LOADED");
        String f = "f" + System.nanoTime(), g = "g" + f;
        s.setItemState("k0", QUEUED); // before any file: merged into the first
        s.setCurrentFile(f);
        s.setItemStateWithSize("k1", 5, DOWNLOADED);
        s.setItemDownloaded("k1", true);
        s.setCurrentFile(g); // saves f
        s.setItemState("k2", ERROR);
        // SAVE_CACHE saves the current file, g, which the SAVED broadcast names.
        Host.start(AudioCacheService.class, action("SAVE_CACHE"));
        assertEquals(g, b.await(A + "SAVED", 5000).getStringExtra(X + "FILENAME"));
        Host.stopAll();
        // The maps kept under f and g are dropped so that the next instance has to read them from
        // their saved files.
        AudioCacheService.putCacheMap(f, null);
        AudioCacheService.putCacheMap(g, null);

        // This is a new instance, because stopAll cleared the services Host keeps.
        AudioCacheService t = Host.service(AudioCacheService.class);
        // Like k0, k3 is set before any file and is expected in f once f is loaded.
        t.setItemState("k3", QUEUED);
        t.setCurrentFile(f);
        b.received.clear();
        assertEquals(f, b.await(A + "LOADED", 5000).getStringExtra(X + "FILENAME"));
        CacheItem k1 = t.getCacheItem("k1");
        assertTrue(k1.downloaded && k1.size == 5 && k1.status == DOWNLOADED);
        assertTrue(t.containsItem("k0") && t.containsItem("k3"));
        b.received.clear();
        // Loading g into the live map brings in k2; g's file is then deleted in the background, so
        // the test waits for it to disappear.
        t.mergeAndDeleteFile(g);
        assertEquals(g, b.await(A + "LOADED", 5000).getStringExtra(X + "FILENAME"));
        assertEquals(ERROR, t.getCacheItem("k2").status);
        File gFile = Host.app().getFileStreamPath(g);
        Host.until(() -> !gFile.exists());
        t.setItemState("k1", READY); // the live item wins over the reloaded one
        b.received.clear();
        // LOAD_CACHE reloads from disk, but k1 keeps its live READY state while every other key
        // stays present.
        Host.start(AudioCacheService.class, action("LOAD_CACHE"));
        assertNotNull(b.await(A + "LOADED", 5000));
        assertEquals(READY, t.getCacheItem("k1").status);
        assertTrue(t.containsItem("k0") && t.containsItem("k2") && t.containsItem("k3"));
    }

    @Test
    public void downloadForAnotherCacheFileUpdatesThatFile() throws Exception {
        Host.Broadcasts b = new Host.Broadcasts(A + "DOWNLOADED", "com.elsatec.pd.AudioCacheSaver.broadcast.SAVED");
        String f = "u" + System.nanoTime(), u = base + "b.mp3";
        s.setCurrentFile(f);
        // The download starts while f is current and ends after v+f has become current, so its
        // result must go into f's saved file and not into the live map.
        s.download(u);
        s.setCurrentFile("v" + f);
        assertEquals(u, b.await(A + "DOWNLOADED", 5000).getStringExtra(X + "FROM_URI"));
        assertNotNull(b.await("com.elsatec.pd.AudioCacheSaver.broadcast.SAVED", 5000));
        assertFalse(s.containsItem(u));
        // f's saved file is read straight into a separate map to check what was recorded there.
        AudioCacheMap saved = new AudioCacheMap(9, null);
        saved.read(Host.app().openFileInput(f));
        assertTrue(saved.isDownloaded(u));
        assertEquals(DOWNLOADED, saved.getItemState(u));
        assertArrayEquals(body, Files.readAllBytes(new File(saved.getItemPath(u)).toPath()));
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
        Host.Broadcasts b = new Host.Broadcasts(A + "DOWNLOADED", A + "DELETED");
        String u = base + "c.mp3";
        s.download(u);
        String path = path(b, A + "DOWNLOADED");
        // The DELETE action removes the file, reports its path in DELETED and resets the item to
        // READY.
        Host.start(AudioCacheService.class, action("DELETE").putExtra(X + "FROM_URI", u));
        assertEquals(path, path(b, A + "DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(s.hasCachedFile(u));
        assertEquals(READY, s.getCacheItem(u).status);
        s.download(u);
        // Here the file has already been deleted by the test: deleteCachedFile still returns true
        // and resets the item, but no DELETED broadcast comes within 300 ms.
        new File(path(b, A + "DOWNLOADED")).delete();
        assertTrue(s.deleteCachedFile(u));
        assertFalse(s.hasCachedFile(u));
        assertEquals(READY, s.getCacheItem(u).status);
        assertNull(b.await(A + "DELETED", 300));
        s.download(u);
        path = path(b, A + "DOWNLOADED");
        s.deleteCachedFile(u);
        Host.stopAll(); // the delete ends after the service
        // The DELETED broadcast still arrives after the services are destroyed.
        assertEquals(path, path(b, A + "DELETED"));
    }

    @Test
    public void evictionPastCapacityDeletesTheLeastRecentlyUsedFile() throws Exception {
        Host.Broadcasts b = new Host.Broadcasts(A + "DOWNLOADED", A + "DELETED", A + "ERROR");
        String used = base + "d.mp3", old = base + "e.mp3";
        s.download(used);
        File usedFile = new File(path(b, A + "DOWNLOADED"));
        s.download(old);
        String oldPath = path(b, A + "DOWNLOADED");
        // Reading used makes it more recent than old, so old is the least recently used item.
        s.getCacheItem(used);
        // With capacity C, the cache then holds used, old and k0 to k(C-2), which is C + 1 items,
        // one too many, so old is evicted.
        fill(s, 0, AudioCacheService.getDefaultCapacity() - 1);
        assertEquals(old, b.await(A + "DELETED", 5000).getStringExtra(X + "FROM_URI"));
        assertFalse(new File(oldPath).exists() || s.containsItem(old));
        // A file that cannot be deleted (a folder that is not empty) is reported.
        usedFile.delete();
        // A non-empty folder now stands at used's path, so deleting it fails.
        new File(usedFile, "x").mkdirs();
        // k2000 puts the cache one item over again; used is now the oldest item, and the failed
        // delete is reported as an ERROR naming used.
        fill(s, 2000, 2001);
        Intent error = b.await(A + "ERROR", 5000);
        assertEquals(used, error.getStringExtra(X + "FILE"));
        assertEquals(Host.app().getString(R.string.unable_to_delete_file, usedFile.getPath()),
                error.getStringExtra(X + "ERROR_MESSAGE"));
    }
}

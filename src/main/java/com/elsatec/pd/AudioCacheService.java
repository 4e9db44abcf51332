/*
 * Runs the audio cache as an Android service. It keeps one current AudioCacheMap for the current
 * cache file and starts FileDownloader to fill it. Saving, loading and updating cache files is
 * handed to the AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services, which report
 * back through local broadcasts that four inner receivers handle; the service then re-broadcasts
 * its own events locally for clients. Maps pass between these services through a static registry
 * keyed by cache file name, so a map must be registered before a saver is started for it. Each
 * download started here is counted and keeps the service in the foreground; when the last one
 * ends, the cache is saved if it changed and the notification is removed.
 */
package com.elsatec.pd;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients that bind use it through AudioCacheInterface, since onBind wraps this instance in a
 * ServiceBinder. Clients that start it send actions that onStartCommand handles.
 */
public class AudioCacheService extends Service implements AudioCacheInterface {

    /**
     * Shared by every instance and by the background services, which look maps up by cache file
     * name. putCacheMap creates it lazily as a ConcurrentHashMap, so reads and writes from other
     * threads need no extra locking. It is null until the first put, and getCacheMap treats null
     * as empty.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Name of the cache file whose save is running, or empty when none is. startSaver refuses a
     * second save of the same name, and the saver receiver ignores results for any other name.
     */
    private String savingFile;
    /**
     * Name of the file whose normal load is running, or empty. startLoader skips a name equal to
     * it, and loader CANCELLED and error results are accepted only for this name.
     */
    private String loadingFile;
    /**
     * Name that the current map belongs to; it stays empty until setCurrentFile picks one. It is
     * sent to FileDownloader as the recipient so that results can be matched back to this map.
     */
    private String currentFile = "";
    /**
     * A file name whose load is deferred. Any non-empty value is loaded when the running save
     * ends, and it is cleared once startLoader or a LOADED result covers it.
     */
    private String pendingFile = "";
    private NotificationManager notificationManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URIs whose download was requested here and has not ended yet. Every removal site resets the
     * set to null once it empties, so the set is null whenever it has no entries.
     */
    private Set<String> pendingDownloads;
    /**
     * Wall-clock time of the latest item status change or load, compared against lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Set when startSaver launches a save.
     */
    private long saveStartTime;
    /**
     * Incremented once per requestDownload call that starts FileDownloader. Decremented only when
     * a download for the current file, or a pending one, ends. It is clamped at zero.
     */
    private int activeDownloads;
    /**
     * Built once by getNotificationBuilder and reused for every download and progress
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Receives each item status change forwarded by itemListener, when it is not null.
     */
    private AudioCacheInterface.AudioCacheStatusListener statusListener;

    /**
     * Passed as the first constructor argument of each AudioCacheMap created by this service.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Counts the new download and puts the service in the foreground. It uses the same
     * notification id that PROGRESS updates post to, so those updates replace this notification
     * rather than add another.
     */
    private void startDownloadForeground(Notification notification) {
        ++this.activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty names are ignored. A null map removes the entry instead, because
     * ConcurrentHashMap does not accept null values.
     */
    public static void putCacheMap(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0)
            return;
        if (cacheRegistry == null)
            cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
        if (map != null) {
            cacheRegistry.put(fileName, map);
        } else {
            cacheRegistry.remove(fileName);
        }
    }

    /**
     * Returns null for an empty name, before any map was registered, or when no map is registered
     * under the name. switchCacheFile takes null as the cue to start a load.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName == null || fileName.length() <= 0 || cacheRegistry == null)
            return null;
        return cacheRegistry.get(fileName);
    }

    private static void markNotFound(Context context, String fileName) {
        // Remember that the file was not found, so that it is not loaded again
        // for merging.
        if (fileName != null && fileName.length() > 0) {
            // Stores the key notfound_<name> = true in the AudioCacheService preferences.
            // mergeAndDeleteFile reads the same key, and apply() writes it asynchronously.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("notfound_" + fileName, true);
                    prefsEditor.apply();
                }
            }
        }
    }

    // Returns the part of the path after the last slash, or after the last
    // backslash if there is no slash.
    static String fileNameFromPath(String path) {
        if (path == null)
            return "";
        // The slash is searched first, so backslashes are only used when no slash exists. For
        // example, "a/b\c.mp3" gives "b\c.mp3", "x\y.mp3" gives "y.mp3", and "c.mp3" comes back
        // unchanged.
        int lastIndexOf = path.lastIndexOf('/');
        if (lastIndexOf < 0)
            lastIndexOf = path.lastIndexOf('\\');
        if (lastIndexOf >= 0)
            path = path.substring(lastIndexOf + 1);
        return path;
    }

    /**
     * Turns the result of a map's file deletion into a DELETED broadcast, or into an ERROR
     * broadcast with the localized message. Java runs field initialisers in order, so this field
     * must come before currentMap, whose constructor takes it. Maps loaded elsewhere get it
     * attached before they become current.
     */
    private AudioCacheMap.CacheRemovalListener deleteListener = new AudioCacheMap.CacheRemovalListener() {
        @Override
        public final void onDeleteResult(final String fileName, final String path, final boolean success) {
            if (success) {
                broadcastDeleted(fileName, path);
            } else {
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Map of the current cache file. It is replaced by switchCacheFile and by the merge path of
     * the loader receiver, and set to null in onDestroy; that is why most public methods check it
     * for null.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);

    // The registered listener for current map item status changes.
    private AudioCacheInterface.AudioCacheStatusListener itemListener = new AudioCacheInterface.AudioCacheStatusListener() {
        @Override
        public final void onStatusChanged(final String fileName, final CacheItem.Status status) {
            // Any status change marks the cache as changed, so the next saveCurrentCache writes
            // it. The time is wall-clock, like lastSaveTime, so the two can be compared.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(fileName, status);

            // Forward the event, if a registered status change listener exists.
            if (statusListener != null)
                statusListener.onStatusChanged(fileName, status);
        }
    };

    /**
     * Does nothing for an empty name, a null map, or a name already being saved. The map is
     * registered first so that the saver can find it by name. savingFile and saveStartTime are set
     * before the start so that a SAVED result can be matched. startForegroundService requires the
     * saver to call startForeground shortly after it starts on Android O and later.
     */
    private void startSaver(String base, AudioCacheMap map) {
        // Start the cache saver background service to save the current cache.
        if (base != null && base.length() > 0 && map != null &&
            !base.equals(savingFile)) {
            Intent serviceIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

            // Keep the map in the registry so that AudioCacheSaver can access it.
            AudioCacheService.putCacheMap(base, map);
            serviceIntent.putExtra("com.elsatec.pd.extra.FILENAME", base);
            savingFile = base;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
        }
    }

    /**
     * With no registered map, a fresh empty map (the current one, when merging) becomes current
     * and is registered at once, and a load is started. When LOADED arrives for this file, this
     * method runs again with loadBackground true and picks up whatever map is then registered
     * under the name.
     */
    private void switchCacheFile(String fileName, boolean loadBackground) {
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            // Without merging, a fresh map replaces the current one. setCurrentFile has already
            // registered the old map under the old name, so that map is not lost.
            if (!loadBackground)
                currentMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            currentMap.stateListener = itemListener;
            putCacheMap(fileName, currentMap);
            // Start the cache loader background service to load the file from
            // permanent storage in the background.
            startLoader(fileName);
        } else {
            // Both listeners are attached so that deletions and status changes on the map that is
            // becoming current reach this service.
            map.removalListener = deleteListener;
            map.stateListener = itemListener;
            // Merge the current cache with the new cache if indicated.
            if (loadBackground && currentMap != null && map != currentMap)
                map.merge(currentMap);
            currentMap = map;
        }
        // currentFile changes on both paths. From here on, downloader results tagged with the old
        // name count as downloads for another cache file.
        currentFile = fileName;
    }

    /**
     * Called when the last counted download ends and from onDestroy. Unlike saveToCache, it skips
     * the save when nothing changed.
     */
    private void saveCurrentCache() {
        // Check if the cache has changed since it was last saved before saving.
        if (isChangedSinceSave()) {
            // Start the cache saver background service to save the current cache.
            startSaver(currentFile, currentMap);
        }
    }

    /**
     * Saves the current map under the given name whether or not it changed. onStartCommand checks
     * ONLY_IF_CHANGED itself before calling it.
     */
    private void saveToCache(String base) {
        // Start the cache saver background service to save the current cache.
        startSaver(base, currentMap);
    }

    /**
     * Only a confirmed save moves lastSaveTime. For example, a save started at 4000 and confirmed
     * sets lastSaveTime to 4000; a status change at 5000 then gives 5000 > 4000, so the cache
     * counts as changed again.
     */
    private boolean isChangedSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Skips empty names and the name already loading. loadingFile is set before the service starts
     * so that results for this name are accepted. A LOADED result for the current file clears it,
     * and so do CANCELLED and the error results.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0 &&
                !fileName.equals(loadingFile)) {
            Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
            serviceIntent.putExtra("com.elsatec.pd.extra.FILENAME", fileName);
            loadingFile = fileName;

            startService(serviceIntent);

            // If we were previously waiting to load the given file name, clear
            // the pending file name.
            if (fileName.equals(pendingFile))
                pendingFile = "";
        }
    }

    /**
     * setOnlyAlertOnce stops repeated notify calls with the same id from alerting again.
     * setOngoing keeps the notification from being swiped away while downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Created on demand, because every removal resets the set to null once it becomes empty.
     */
    private Set<String> getPendingDownloads() {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        return pendingDownloads;
    }

    private void addPendingDownload(final String fromUri) {
        getPendingDownloads().add(fromUri);
    }

    /**
     * False for a null URI or while no set exists. requestDownload treats a true result as a
     * request that was already made.
     */
    final boolean isPendingDownload(final String fromUri) {
        return (pendingDownloads != null && fromUri != null &&
                pendingDownloads.contains(fromUri));
    }

    /**
     * The status travels as the enum constant's name, so receivers get a string rather than the
     * enum.
     */
    private void broadcastStatusChanged(final String fileName, final CacheItem.Status status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elsatec.pd.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elsatec.pd.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.elsatec.pd.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Uses the same FROM_URI and TO_PATH extras as DOWNLOADED, so a client can read both events
     * the same way.
     */
    private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elsatec.pd.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elsatec.pd.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.elsatec.pd.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(final String fromUri, final String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elsatec.pd.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elsatec.pd.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.elsatec.pd.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * FROM_URI carries the key or cache file name and TO_PATH carries the deleted path.
     */
    final void broadcastDeleted(final String fileName, final String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elsatec.pd.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elsatec.pd.extra.FROM_URI", fileName);
        broadcastIntent.putExtra("com.elsatec.pd.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Used for cancelled saves and loads. It carries the cache file name under FILENAME, not a
     * URI.
     */
    final void broadcastCancelled(final String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elsatec.pd.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elsatec.pd.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE, for failures that carry no text.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elsatec.pd.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elsatec.pd.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent after a normal load of the current file and after a merge load; in both cases FILENAME
     * is the file that was loaded.
     */
    final void broadcastLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elsatec.pd.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elsatec.pd.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    // The channel of the download notification.
    protected final static String NOTIFICATION_CHANNEL_ID = "audio_cache";
    /**
     * Set in onCreate. Every broadcast helper and receiver registration goes through it, so they
     * depend on onCreate having run.
     */
    LocalBroadcastManager localBroadcastManager;
    // The audio file's download status is returned to a receiver in the UI thread.
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles FileDownloader events, one action per intent. An event counts when its recipient
     * extra equals currentFile or when the current map already holds the URI; otherwise it is
     * ignored. The exception is DOWNLOADED for another cache file, which is passed on to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // For example, with currentFile "a", an event whose recipient is "b" is handled here
            // only if the current map contains its URI.
            boolean currentFileDownload = false;
            final String recipient = intent.getStringExtra("com.elsatec.pd.extra.AUDIO_CACHE_FILENAME");
            if (recipient != null && recipient.equals(currentFile))
                currentFileDownload = true;

            if ("com.elsatec.pd.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.elsatec.pd.extra.FROM_URI");
                // The URI is also added to the pending set, so downloads started elsewhere for a
                // URI this map holds are blocked from being requested a second time.
                if (fromUri != null && fromUri.length() > 0 &&
                        (currentFileDownload || currentMap.containsItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.elsatec.pd.extra.TO_PATH");
                    // Mark the item as downloading.
                    currentMap.setItemState(fromUri, CacheItem.Status.DOWNLOADING);

                    // Add it as pending download to make sure no duplicate
                    // requests will be made, even if the status has not changed.
                    addPendingDownload(fromUri);

                    // Tell clients that the download has started.
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.elsatec.pd.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // The downloader has just finished its download.
                final String fromUri = intent.getStringExtra("com.elsatec.pd.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFileDownload || currentMap.containsItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.elsatec.pd.extra.TO_PATH");
                        // activeCount becomes 1 only when the event targets the current file or
                        // the URI is pending here. Only then is activeDownloads lowered, so
                        // downloads that were not counted leave the count alone.
                        int activeCount = 0;
                        currentMap.setItemDownloaded(fromUri, true);
                        currentMap.setItemState(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean playAfterDownload = intent.getBooleanExtra("com.elsatec.pd.extra.AUTOPLAY", false);
                        // A cancelled PendingIntent is ignored, and the download is still treated
                        // as finished.
                        if (playAfterDownload) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.elsatec.pd.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Do nothing.
                                }
                            }
                        }
                        if (currentFileDownload || isPendingDownload(fromUri)) {
                            activeCount = 1;
                        }
                        // The URI leaves the pending set whether or not it was counted. Resetting
                        // an empty set to null keeps isPendingDownload's null check valid.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (activeCount > 0) {
                            --activeDownloads;
                            // Clamping at zero guards against more end events than starts. For
                            // example, with two downloads running the count goes 2 to 1 with no
                            // action, then 1 to 0, which saves the cache if it changed and removes
                            // the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whenever the recipient is not the current file, even if the current map
                    // also held the URI and was updated above. Both maps then record the download.
                    if (!currentFileDownload) {
                        // The file was downloaded for a cache file other than the
                        // current one, so send a message to the AudioCacheUpdater
                        // service to update that file's cache map.
                        String toPath = intent.getStringExtra("com.elsatec.pd.extra.TO_PATH");
                        // All three values must be non-empty, because the updater needs the target
                        // cache file, the key and the path.
                        if (recipient != null && !recipient.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() &&
                            toPath != null && !toPath.isEmpty()) {
                            Intent i = new Intent("com.elsatec.pd.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                            // All original extras are copied, including AUTOPLAY and
                            // AUTOPLAY_INTENT. AudioCacheUpdaterReceiver reads those two from the
                            // updater's SAVED broadcast to start playback.
                            i.putExtras(intent.getExtras());
                            i.putExtra("com.elsatec.pd.extra.AUDIO_CACHE_FILENAME", recipient);
                            i.putExtra("com.elsatec.pd.extra.KEY", fromUri);
                            i.putExtra("com.elsatec.pd.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            }

            // Same bookkeeping as DOWNLOADED but without the updater hand-off. A cancelled
            // download for another cache file that the current map does not hold is ignored.
            if ("com.elsatec.pd.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // The download has been cancelled, so remove the URI from the
                // queue.
                final String fromUri = intent.getStringExtra("com.elsatec.pd.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (currentFileDownload || currentMap.containsItem(fromUri))) {
                    int activeCount = 0;
                    currentMap.setItemState(fromUri, CacheItem.Status.CANCELLED);
                    // Remove any pending download that may have been initiated
                    // through the requestDownload() method.
                    if (currentFileDownload || isPendingDownload(fromUri)) {
                        activeCount = 1;
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    if (activeCount > 0) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }

            // A non-empty error message is sent in the FILE extra of the ERROR broadcast. An empty
            // or missing one gives broadcastError's empty FILE.
            if ("com.elsatec.pd.FileDownloader.broadcast.ERROR".equals(action)) {
                // The download has had an error, so update the file status and
                // remove the URI from the queue.
                final String fromUri = intent.getStringExtra("com.elsatec.pd.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (currentFileDownload || currentMap.containsItem(fromUri))) {
                    currentMap.setItemState(fromUri, CacheItem.Status.ERROR);
                    final String error = intent.getStringExtra("com.elsatec.pd.extra.ERROR_MESSAGE");
                    if (error == null || error.length() <= 0) {
                        broadcastError();
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.elsatec.pd.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.elsatec.pd.extra.FILE", error);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    int activeCount = 0;
                    // Remove any pending download that may have been initiated
                    // through the requestDownload() method.
                    if (currentFileDownload || isPendingDownload(fromUri)) {
                        activeCount = 1;
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    if (activeCount > 0) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }

            // Both byte counts default to 0 when missing. The text shows only the name part of
            // TO_PATH, taken by fileNameFromPath.
            if ("com.elsatec.pd.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // The download has progressed, so update the progress notification.
                final String fromUri = intent.getStringExtra("com.elsatec.pd.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (currentFileDownload || currentMap.containsItem(fromUri))) {
                    final long progress = intent.getLongExtra("com.elsatec.pd.extra.PROGRESS_BYTES", 0);
                    final long contentLength = intent.getLongExtra("com.elsatec.pd.extra.TOTAL_BYTES", 0);
                    final String nameSuffix = fileNameFromPath(intent.getStringExtra("com.elsatec.pd.extra.TO_PATH"));
                    Notification notification = getNotificationBuilder()
                        .setContentText(nameSuffix)
                        .setProgress((int)contentLength, (int)progress, false)
                        .build();
                    // Posted under the id used by startForeground, so it updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
        }
    }

    // The audio file's save status is returned to a receiver in the UI thread.
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Handles AudioCacheSaver results. Each result is accepted only when its name equals
         * savingFile, so a late result from an earlier save cannot clear the flag of a newer one.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.elsatec.pd.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.elsatec.pd.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // Only a confirmed SAVED moves lastSaveTime, to when that save started, so a
                    // change made during it still counts. After CANCELLED or ERROR the cache stays
                    // marked as changed.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fileName);
                    // Clearing savingFile lets startSaver save this name again.
                    savingFile = "";
                    // Start loading any file that is waiting to be loaded.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            if ("com.elsatec.pd.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.elsatec.pd.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    // lastSaveTime is left alone, so the cache still counts as changed and the
                    // next saveCurrentCache tries again.
                    savingFile = "";
                    // Start loading any file that is waiting to be loaded.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            if ("com.elsatec.pd.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.elsatec.pd.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    // As with CANCELLED, the change time stays ahead of lastSaveTime, so a later
                    // save retries.
                    savingFile = "";
                    // Start loading any file that is waiting to be loaded.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. MERGE_AND_DELETE marks loads started by
     * mergeAndDeleteFile, whose map is merged with the current one and whose file is deleted.
     * Other results come from startLoader and only matter for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.elsatec.pd.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.elsatec.pd.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.elsatec.pd.extra.MERGE_AND_DELETE", false)) {
                        // A merge load that names the current file is ignored, as is one whose map
                        // was not registered.
                        if (!fileName.equals(currentFile)) {
                            AudioCacheMap map = getCacheMap(fileName);
                            if (map != null) {
                                map.removalListener = deleteListener;
                                map.stateListener = itemListener;
                                // The loaded map receives the merge and then becomes current, so
                                // it holds the items of both.
                                if (map != currentMap && currentMap != null)
                                    map.merge(currentMap);
                                currentMap = map;
                                // Register the merged map under the current file name.
                                putCacheMap(currentFile, currentMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs in the background and its
                                // result is not used.
                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists())
                                    (new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() { @Override public final void onComplete(final boolean success) { /* No action at present */ } })).execute(path);
                                // Marking the name as not found stops mergeAndDeleteFile from
                                // loading it again, even if the delete fails.
                                markNotFound(AudioCacheService.this, fileName);
                                // Remove the cache file entry from the
                                // application-wide cache registry.
                                if (cacheRegistry != null)
                                    cacheRegistry.remove(fileName);
                                // Counting the merge as a change makes the next saveCurrentCache
                                // write the merged map under the current name.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    } else if (fileName.equals(currentFile)) {
                        // Switch to the cache file that was just loaded,
                        // merging the current cache with it as we do.
                        switchCacheFile(fileName, true);
                        // Clear the pending file if it was this one.
                        if (fileName.equals(pendingFile))
                            pendingFile = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Clearing loadingFile lets the same name be loaded again later. Merge
                        // loads never set it, so their path leaves it alone.
                        loadingFile = "";
                    }
                }
            } else if ("com.elsatec.pd.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the load named in loadingFile is reported. A cancelled merge load is
                // dropped.
                final String fileName = intent.getStringExtra("com.elsatec.pd.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else if ("com.elsatec.pd.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.elsatec.pd.extra.FILENAME");
                // For a merge load the missing file is remembered, so it is not requested again. A
                // normal load of the awaited file is reported as a plain error.
                if (intent.getBooleanExtra("com.elsatec.pd.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.elsatec.pd.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.elsatec.pd.extra.FILENAME");
                // Errors of merge loads are dropped without marking the file, so
                // mergeAndDeleteFile may try the same name again.
                if (!intent.getBooleanExtra("com.elsatec.pd.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that belonged to a cache file other than the
     * current one. Entries are read from KEY and PATH rather than FROM_URI and TO_PATH.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.elsatec.pd.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.elsatec.pd.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    final String toPath = intent.getStringExtra("com.elsatec.pd.extra.PATH");
                    final boolean playAfterDownload = intent.getBooleanExtra("com.elsatec.pd.extra.AUTOPLAY", false);
                    if (playAfterDownload) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.elsatec.pd.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Do nothing.
                            }
                        }
                    }
                    // Clear the action from the pending downloads.
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Same clamp, save and foreground removal as in the downloader receiver.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.elsatec.pd.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.elsatec.pd.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // Clear the action from the pending downloads.
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.elsatec.pd.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.elsatec.pd.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // Clear the action from the pending downloads.
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * fileName must be non-null, because length() is called on it; an empty name does nothing. The
     * same name returns at once. With no file yet, the existing map is kept and registered under
     * the new name while the file loads, and the LOADED result merges it into the loaded map.
     * Otherwise the old map is saved under the old name and a fresh map takes over while the new
     * file loads.
     */
    @Override
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (currentMap != null) {
                if (fileName.equals(currentFile)) {
                    // The file requested is already active, so just return.
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    // No file is active yet, so merge the current cache into
                    // the requested one.
                    switchCacheFile(fileName, true);
                    return;
                }
                // Save the current cache before switching.
                putCacheMap(currentFile, currentMap);

                // This save runs whether or not anything changed, because the map is about to stop
                // being current.
                saveToCache(currentFile);
            }
            // Switch to the requested cache file.
            switchCacheFile(fileName, false);
        }
    }

    /**
     * Downloads the audio file at the given URI into the audio cache, unless
     * it has already been downloaded.
     *
     * @param fromUri The URI used to download the audio file referred to by this URI.
     * @param overwrite Indicates whether an existing cache copy should be
     *                  ignored.
     * @param autoplay Indicates whether the audio file should be played as soon
     *                 as possible after it has been downloaded.
     * @param autoplayIntent An intent that is sent once the file has been downloaded,
     *                       if autoplay is set.
     * @return Whether the download was requested successfully.
     */
    public final boolean requestDownload(final String fromUri, final boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Check if we've already issued a download request on this URI.
        if (isPendingDownload(fromUri)) {
            // A URI that was already requested reports success, with no second FileDownloader
            // start and no extra count.
            return true;
        }

        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            // Check if the file has already been downloaded.
            if (!overwrite && currentMap.isDownloaded(fromUri)) {
                String toPath = currentMap.getItemPath(fromUri);
                if ((new File(toPath)).exists()) {
                    currentMap.setItemState(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }

            // With no connection nothing is queued, false is returned, and the item state stays as
            // it was.
            if (ConnectivityUtils.isAvailable()) {
                currentMap.setItemState(fromUri, CacheItem.Status.QUEUED);

                final String toDirectory = currentMap.getDirectory();
                File file = new File(toDirectory);
                // The result of mkdirs is ignored; it also returns false when the directory
                // already exists.
                file.mkdirs();

                // The target path is made and stored on the item before the intent is built, so
                // TO_PATH below reads the stored value.
                final String toPath = currentMap.createItemPath(fromUri);
                currentMap.setItemPath(fromUri, toPath);

                Intent serviceIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                serviceIntent.putExtra("com.elsatec.pd.extra.FROM_URI", fromUri);
                serviceIntent.putExtra("com.elsatec.pd.extra.TO_PATH", currentMap.getItemPath(fromUri));
                serviceIntent.putExtra("com.elsatec.pd.extra.ACCEPT_HEADER", "audio/*");
                serviceIntent.putExtra("com.elsatec.pd.extra.AUTOPLAY", autoplay);
                // The recipient lets the receiver match results to this map. If the user has
                // switched files by the time a result arrives, the result goes to
                // AudioCacheUpdater instead.
                serviceIntent.putExtra("com.elsatec.pd.extra.AUDIO_CACHE_FILENAME", currentFile);

                serviceIntent.putExtra("com.elsatec.pd.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    serviceIntent.putExtra("com.elsatec.pd.extra.AUTOPLAY_INTENT", autoplayIntent);
                serviceIntent.putExtra("com.elsatec.pd.extra.OVERWRITE", false);
                ArrayList<String> mimeTypesList = new ArrayList<>();
                mimeTypesList.add("text/html");
                serviceIntent.putStringArrayListExtra("com.elsatec.pd.extra.UNACCEPTABLE_MIME_TYPES", mimeTypesList);

                // Keep the service in the foreground while downloading.
                startDownloadForeground(
                    getNotificationBuilder()
                        .setContentText("")
                        .build());
                startService(serviceIntent);
    
                // LocalBroadcastManager delivers results later on the main thread, so the URI is
                // pending before any end event arrives. That pending entry is what lets the end
                // event lower activeDownloads.
                addPendingDownload(fromUri);
    
                return true;
            }
        }

        // A null or empty URI, no current map, or no connection gives false.
        return false;
    }

    /**
     * Downloads the given URI into the cache.
     *
     * @param fromUri The URI used to download the audio file.
     * @return Whether the download was requested successfully.
     */
    @Override
    public final boolean download(final String fromUri) {
        // Never overwrites a cached copy and never autoplays.
        return requestDownload(fromUri, false, false, null);
    }

    @Override
    public final String getCacheDirectory() {
        // Empty when there is no current map, as after onDestroy.
        return (currentMap != null ? currentMap.getDirectory() : "");
    }

    @Override
    public final void setItemState(String key, CacheItem.Status status) {
        // This and the setters below are silently ignored when there is no current map.
        if (currentMap != null)
            currentMap.setItemState(key, status);
    }

    @Override
    public final void setItemStateWithSize(String key, int size, CacheItem.Status status) {
        if (currentMap != null)
            currentMap.setItemStateWithSize(key, size, status);
    }

    @Override
    public final void setItemDownloaded(String key, boolean downloadStatus) {
        if (currentMap != null)
            currentMap.setItemDownloaded(key, downloadStatus);
    }

    @Override
    public final void setItemSize(String key, int size) {
        if (currentMap != null)
            currentMap.setItemSize(key, size);
    }

    /**
     * Starts a background load of another cache file flagged MERGE_AND_DELETE; the loader receiver
     * then merges it into the current map and deletes its file. base must be non-null. Names
     * marked not found earlier, and the current file, are skipped. loadingFile is left alone, so a
     * normal load can run at the same time.
     */
    @Override
    public final void mergeAndDeleteFile(final String base) {
        if (base.length() > 0) {
            boolean notFound = false;
            // Don't attempt to load the file again if it was not found before.
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
                notFound = prefs.getBoolean("notfound_" + base, false);
            if (!notFound && !base.equals(currentFile)) {
                Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
                serviceIntent.putExtra("com.elsatec.pd.extra.FILENAME", base);
                serviceIntent.putExtra("com.elsatec.pd.extra.MERGE_AND_DELETE", true);
    
                startService(serviceIntent);
            }
        }
    }

    private void broadcastDownloading(final String fromUri, final String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elsatec.pd.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elsatec.pd.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.elsatec.pd.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elsatec.pd.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elsatec.pd.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Unlike broadcastError, carries the text under ERROR_MESSAGE and the file under FILE.
     */
    final void broadcastErrorMessage(final String fileName, final String error) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elsatec.pd.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elsatec.pd.extra.ERROR_MESSAGE", error);
        broadcastIntent.putExtra("com.elsatec.pd.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Only asks FileDownloader to cancel. The item state and the count change when its CANCELLED
     * broadcast arrives, which the current-file recipient lets this service match.
     */
    @Override
    public final void cancelDownload(final String fromUri) {
        // Only queued or running downloads can be cancelled.
        if (currentMap != null && fromUri != null &&
                fromUri.length() > 0) {
            CacheItem.Status status = currentMap.getItemState(fromUri);
            if (status == CacheItem.Status.QUEUED ||
                    status == CacheItem.Status.DOWNLOADING) {
                final Intent i = new Intent("com.elsatec.pd.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                i.putExtra("com.elsatec.pd.extra.FROM_URI", fromUri);
                i.putExtra("com.elsatec.pd.extra.TIMESTAMP", System.currentTimeMillis());
                i.putExtra("com.elsatec.pd.extra.AUDIO_CACHE_FILENAME", currentFile);
    
                startService(i);
            }
        }
    }

    /**
     * Needs a current map, a non-empty URI, a connection, and an item marked downloaded. It then
     * returns true even when the stored path is empty and nothing is done. The deletion runs in
     * the background and is reported by DELETED or by an ERROR with a message.
     */
    @Override
    public final boolean deleteCachedFile(final String fromUri) {
        // Delete the cached copy of the file, if there is one.
        if (currentMap != null && fromUri != null &&
                fromUri.length() > 0 && ConnectivityUtils.isAvailable() &&
                currentMap.isDownloaded(fromUri)) {
            final String toPath = currentMap.getItemPath(fromUri);
            if (toPath != null && toPath.length() > 0) {
                File file = new File(toPath);
                if (file.exists()) {
                    // The callback may run after onDestroy has let go of currentMap.
                    final AudioCacheMap map = currentMap;
                    (new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onComplete(final boolean success) {
                            if (success) {
                                // Mark the item as no longer downloaded.
                                map.setItemDownloaded(fromUri, false);
                                map.setItemState(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, toPath);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                            }
                        }
                    })).execute(toPath);
                } else {
                    // Mark the item as no longer downloaded.
                    currentMap.setItemDownloaded(fromUri, false);
                    currentMap.setItemState(fromUri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final CacheItem getCacheItem(final String fromUri) {
        // CacheItem.empty() is returned when no map exists; the getters below fall back to false
        // or an empty string in the same way.
        return (currentMap != null ? currentMap.getItem(fromUri) : CacheItem.empty());
    }

    public final boolean containsItem(final String key) {
        return (currentMap != null ? currentMap.containsItem(key) : false);
    }

    public final boolean hasCachedFile(final String key) {
        return (currentMap != null ? currentMap.isDownloaded(key) : false);
    }

    public final String getFilePath(final String key) {
        return (currentMap != null ? currentMap.getItemPath(key) : "");
    }

    public final String getFileName(final String key) {
        return (currentMap != null ? currentMap.getItemFileName(key) : "");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up first, because the receiver registrations below and every broadcast helper depend
        // on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later. This one has low importance and
        // no lights, vibration, badge or lock-screen display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initialiser has already made a map, so this only covers a null map or
        // AudioCacheMap.EMPTY.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        }
        currentMap.stateListener = itemListener;
        // Each receiver is registered only if it is not registered already. Registering the saver
        // and loader receivers also resets savingFile and loadingFile to empty.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elsatec.pd.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.elsatec.pd.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.elsatec.pd.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.elsatec.pd.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.elsatec.pd.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elsatec.pd.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.elsatec.pd.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.elsatec.pd.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            savingFile = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elsatec.pd.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.elsatec.pd.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.elsatec.pd.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.elsatec.pd.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFile = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elsatec.pd.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.elsatec.pd.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.elsatec.pd.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so that no further results touch the map while it is being
        // released.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // A final save runs if something changed. startSaver registers the map in the static
        // registry, so the saver can still reach it after currentMap is cleared below.
        saveCurrentCache();
        if (currentMap != null) {
            // Detaching the listeners stops the released map from calling back into this service.
            // Deletion callbacks started by deleteCachedFile keep their own reference to the map.
            currentMap.stateListener = null;
            currentMap.removalListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Only calls the superclass; the registry keeps every map it holds.
        super.onLowMemory();
    }

    /**
     * The intent and its action must be non-null, because action.equals is called. START only
     * starts the service, and SET_ITEM and unknown actions are ignored. START_NOT_STICKY means the
     * system does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.elsatec.pd.AudioCache.action.START")) {
            if (action.equals("com.elsatec.pd.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra("com.elsatec.pd.extra.FILENAME");
                if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                    fileName = currentFile;
                }
                // Without ONLY_IF_CHANGED the save always runs; with it, the save runs only when
                // isChangedSinceSave is true.
                if (!intent.getBooleanExtra("com.elsatec.pd.extra.ONLY_IF_CHANGED", false) || isChangedSinceSave()) {
                    saveToCache(fileName);
                }
            } else if (action.equals("com.elsatec.pd.AudioCache.action.LOAD_CACHE")) {
                String fileName = intent.getStringExtra("com.elsatec.pd.extra.FILENAME");
                // For example, LOAD_CACHE with no FILENAME while currentFile is "a" loads "a". If
                // both are empty, startLoader ignores the request.
                startLoader((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0
                        ? currentFile : fileName);
            } else if (!action.equals("com.elsatec.pd.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.elsatec.pd.AudioCache.action.DOWNLOAD")) {
                    requestDownload(intent.getStringExtra("com.elsatec.pd.extra.FROM_URI"),
                            intent.getBooleanExtra("com.elsatec.pd.extra.OVERWRITE", false),
                            intent.getBooleanExtra("com.elsatec.pd.extra.AUTOPLAY", false),
                            (PendingIntent) intent.getParcelableExtra("com.elsatec.pd.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.elsatec.pd.AudioCache.action.DELETE")) {
                    deleteCachedFile(intent.getStringExtra("com.elsatec.pd.extra.FROM_URI"));
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

}

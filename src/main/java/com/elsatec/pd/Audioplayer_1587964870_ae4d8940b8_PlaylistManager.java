/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a playlist file,
 * EXPAND builds a fuller playlist from string-array resources, and SAVE writes one out. Each job
 * reports back through local broadcasts. The loaded or expanded playlist is kept in the static
 * currentPlaylist, so EXPAND and SAVE only work after a LOAD or a setCurrentPlaylist call. Every
 * status change is also written to SharedPreferences, so other components can poll it through the
 * static isLoadingOrExpanding, isExpanding, isSavingOrExpanding and readStatus helpers. CANCEL is
 * handled in onStartCommand on the main thread, which sets flags that the running job checks.
 */
package com.elsatec.pd;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1587964870_ae4d8940b8_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
     * error and not-loaded broadcasts read it as their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and read by the worker in onHandleIntent. It is
     * never reset, so it stays set for this service instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives each service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1587964870_ae4d8940b8_PlaylistManager() {
        super("Audioplayer_1587964870_ae4d8940b8_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. A loader still reading or writing outside a save
        // is marked cancelled so the worker can stop.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isReading() || playlistLoader.isWriting()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isStarted() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.elsatec.pd.Audioplayer_1587964870_ae4d8940b8.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.elsatec.pd.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms is one day (24 * 60 * 60 * 1000).
                long maxAge = intent.getLongExtra("com.elsatec.pd.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A null or empty filename fails before any loader is created, so the error
                // broadcast carries no FILENAME extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after loading because loadPlaylist returns null on a cancel without
                // setting a status. A cancel flag also overrides a playlist that was read
                // successfully.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.elsatec.pd.Audioplayer_1587964870_ae4d8940b8.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Only a successful load replaces currentPlaylist; the status stays FRESH as
                    // set in loadPlaylist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra("com.elsatec.pd.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.elsatec.pd.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.elsatec.pd.Audioplayer_1587964870_ae4d8940b8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING.
                    notLoadedIntent.putExtra("com.elsatec.pd.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.elsatec.pd.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if ("com.elsatec.pd.Audioplayer_1587964870_ae4d8940b8.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied into a local so a concurrent setCurrentPlaylist cannot change it partway
                // through the expansion.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                String id = originalPlaylist.id;
                // All four resource ids default to 0 when the extra is absent.
                int filesResId = intent.getIntExtra("com.elsatec.pd.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.elsatec.pd.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId =
                        intent.getIntExtra("com.elsatec.pd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.elsatec.pd.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.elsatec.pd.PlaylistManager.extra.FILENAME");
                // A null filename passes this test; savePlaylist then rejects it and reports
                // ERROR_SAVING.
                boolean save = !"".equals(filename)
                        && intent.getBooleanExtra("com.elsatec.pd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, originalPlaylist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // A new expander is made for each EXPAND and stored in the field so
                        // onDestroy and CANCEL can reach it. It takes the id, title and metadata
                        // of the current playlist.
                        playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                        String[] tracks = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        playlistExpander.source = originalPlaylist.source;
                        playlistExpander.author = originalPlaylist.author;
                        playlistExpander.description = originalPlaylist.description;
                        playlistExpander.image = originalPlaylist.image;

                        playlist = playlistExpander.expand(tracks, titles, descriptions, trackTypes).getPlaylist();
                    }
                }
                // Cancellation is checked first, so a cancelled expansion is reported even if
                // expand returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, id);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is handed the expanded playlist, so that skip has its tracks.
                    AudioService.onPlaylistExpanded(playlist);
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.elsatec.pd.Audioplayer_1587964870_ae4d8940b8.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    expandedIntent.putExtra("com.elsatec.pd.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                    // The save runs only after the EXPANDED broadcast, so listeners get
                    // PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, id);
                }
            } else if ("com.elsatec.pd.Audioplayer_1587964870_ae4d8940b8.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself; if currentPlaylist is null it ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.elsatec.pd.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.elsatec.pd.Audioplayer_1587964870_ae4d8940b8.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand runs at once on the main thread, while onHandleIntent would only see
            // this intent after the running job. Setting the flags here lets the current job
            // notice the cancel.
            if ("com.elsatec.pd.Audioplayer_1587964870_ae4d8940b8.PlaylistManager.action.CANCEL"
                    .equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // super still queues the intent, including CANCEL, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an I/O error. Each of these
     * except a cancel sets its own status first.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        try {
            // The time is taken before opening the file, so the age does not include the time
            // spent opening it.
            long currentTime = System.currentTimeMillis();
            playlistLoader.open(this, filename);
            // A cancel returns null without setting a status, so onHandleIntent must check the
            // cancel flags itself.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                /* Loading was cancelled or did not succeed. */
                if (playlistLoader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            long age = currentTime - playlistLoader.timestamp;
            // A maxAge of 0 or less turns the check off. With the one-day default, a timestamp two
            // days old gives an age of 172800000, which is over 86400000 and so STALE. A timestamp
            // in the future gives a negative age and is also STALE.
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = playlistLoader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before the service sends its PLAYLIST_LOADED broadcast.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /** Common prefix of this service's action names. */
    public static String getActionPrefix() {
        return "com.elsatec.pd.Audioplayer_1587964870_ae4d8940b8.PlaylistManager.";
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The in-memory status and the stored status are updated together; static readers see only
        // the stored one.
        saveStatus("STATUS", status);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(
                "com.elsatec.pd.Audioplayer_1587964870_ae4d8940b8.PlaylistManager", MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.elsatec.pd.Audioplayer_1587964870_ae4d8940b8.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read when the broadcast is sent, so callers set the failure status first.
        intent.putExtra("com.elsatec.pd.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.elsatec.pd.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.elsatec.pd.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.elsatec.pd.Audioplayer_1587964870_ae4d8940b8.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elsatec.pd.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(
                "com.elsatec.pd.Audioplayer_1587964870_ae4d8940b8.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the worker goes on.
                spe.commit();
            }
        }
    }

    static Intent createLoadIntent(Context context, String path) {
        Intent intent = new Intent("com.elsatec.pd.Audioplayer_1587964870_ae4d8940b8.PlaylistManager.action.LOAD",
                null, context, Audioplayer_1587964870_ae4d8940b8_PlaylistManager.class);
        intent.putExtra("com.elsatec.pd.PlaylistManager.extra.FILENAME", path);
        // A max age of 0 skips the staleness check, so files loaded through this intent are never
        // STALE.
        intent.putExtra("com.elsatec.pd.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, falls through to ERROR_SAVING without
        // touching any file.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now wraps the playlist being saved; onDestroy sees SAVING and
            // leaves it alone.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}

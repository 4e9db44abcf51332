package com.elsatec.pd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

/**
 * The soundboard's screen and the app's launcher: loads the soundboard's playlist (expanding it
 * from string resources the first time), shows its sounds in a grid, plays a tapped sound from
 * the audio cache through SoundboardService and shows a long-pressed sound's info (dialog 2,
 * with dialog 3 while it loads), through PlayTrackListener, ShowTrackInfoCallback, ShowItemInfo
 * and ShowTrackInfoError.
 */
public class Audioplayer_Activity extends Activity {

// ::: CONSTANTS
// ################################################################

    /** The file the expanded playlist is saved to, and loaded from on the next start. */
    static final String PLAYLIST_FILE = "soundboard.playlist";
    /** The audio cache file that keeps the soundboard's sounds. */
    static final String CACHE_FILE = "soundboard.cache";


// ::: PROPERTIES
// ################################################################

    /** Why the last tapped sound could not be played, shown in the status line. */
    String lastError;
    /**
     * The info fields are filled before buildInfoText. infoTitle must not be null, since the text
     * starts from it.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /** Set once the info dialog has been asked for. */
    boolean infoDialogRequested;

    /**
     * Null until the cache service is connected, and null again after it disconnects.
     */
    AudioCacheService cache;
    /**
     * Null until the first loaded or expanded playlist arrives; the grid shows no tile until then.
     */
    Playlist playlist;

    private String infoText = "";
    /** The running info lookup; a lookup that is no longer this one has ended. */
    private Object infoLookup;
    private TextView status;
    private final SoundAdapter adapter = new SoundAdapter();
    private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();
    private final CacheConnection cacheConnection = new CacheConnection();


// ::: STATIC METHODS (called by PlayTrackListener, ShowTrackInfoCallback and ShowItemInfo)
// ################################################################

    /** Plays the loaded track: SoundboardService's PLAY with the cached file and the title. */
    static void playTrack(Audioplayer_Activity activity, AudioItem item, TrackResult result) {
        // The data is a file Uri of the cached path, so the service plays the local copy.
        Intent intent = new Intent("com.elsatec.pd.soundboard.action.PLAY",
                Uri.fromFile(new File(result.path)), activity, SoundboardService.class);
        intent.putExtra("com.elsatec.pd.extra.TITLE", item.title);
        activity.startService(intent);
        activity.status.setText(activity.getString(R.string.status_playing, item.title));
    }

    /** Builds the info dialog's text: the title, then each info line that is not empty. */
    static void buildInfoText(Audioplayer_Activity activity) {
        // Example: with only infoArtist and infoDescription set, the text has three lines: the
        // title, the labelled artist and the bare description.
        StringBuilder text = new StringBuilder(activity.infoTitle);
        String[] values = { activity.infoArtist, activity.infoAlbum, activity.infoGenre,
                activity.infoComment, activity.infoDescription };
        int[] labels = { R.string.info_artist, R.string.info_album, R.string.info_genre,
                R.string.info_comment, 0 };
        for (int i = 0; i < values.length; i++) {
            // extractMetadata gives null for a missing tag; isEmpty skips null and "" alike.
            if (!TextUtils.isEmpty(values[i]))
                text.append('\n').append(labels[i] != 0 ? activity.getString(labels[i], values[i]) : values[i]);
        }
        activity.infoText = text.toString();
    }

    /** Drops the previous info dialog, so that dialog 2 is built anew with the current text. */
    static void removeInfoDialog(Audioplayer_Activity activity) {
        // The message is fixed when the dialog is built, so without this an earlier track's text
        // would show again.
        activity.removeDialog(2);
    }

    /** Ends the info lookup: a result it has yet to deliver is dropped. */
    static void endInfoLookup(Audioplayer_Activity activity) {
        // This makes the check on a pending result fail, because the token no longer matches.
        activity.infoLookup = null;
    }


// ::: PRIVATE METHODS
// ################################################################

    private void expandPlaylist() {
        Playlist playlist = new Playlist();
        playlist.id = getString(R.string.soundboard_playlist_id);
        playlist.title = getString(R.string.soundboard_playlist_title);
        playlist.source = getString(R.string.soundboard_playlist_source);
        Audioplayer_Service_PlaylistManager.setLoadedPlaylist(playlist);

        Intent intent = new Intent(Audioplayer_Service_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, Audioplayer_Service_PlaylistManager.class);
        intent.putExtra("com.elsatec.pd.PlaylistManager.extra.FILES_RES_ID", R.array.soundboard_files);
        intent.putExtra("com.elsatec.pd.PlaylistManager.extra.TITLES_RES_ID", R.array.soundboard_titles);
        intent.putExtra("com.elsatec.pd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.soundboard_descriptions);
        intent.putExtra("com.elsatec.pd.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.soundboard_track_types);
        intent.putExtra("com.elsatec.pd.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // Saved, so that the next start loads the file.
        intent.putExtra("com.elsatec.pd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void play(AudioItem item) {
        // Cleared so that a reason left by an earlier tap is not shown for this one.
        lastError = null;
        new TrackLoader(this, cache, playlist.source, item).load(new TrackListener(item));
    }

    /**
     * Shows dialog 3 and reads the cached file's tags off the main thread; a track not in the
     * cache shows its own title and description.
     */
    private void showInfo(final AudioItem item) {
        // Ends any earlier lookup, so its late result cannot show over this one's.
        endInfoLookup(this);
        showDialog(3);
        String fromUri = TrackLoader.uriOf(playlist.source, item);
        if (!cache.hasCachedFile(fromUri)) {
            new ShowItemInfo(this, item).run();
            return;
        }
        final String path = cache.getFilePath(fromUri);
        // A fresh object for each lookup: the check below goes by identity, so every lookup has
        // its own token.
        final Object lookup = new Object();
        infoLookup = lookup;
        new Thread(() -> {
            // The tags are read on the worker thread; only the Runnable it returns runs on the UI
            // thread.
            final Runnable done = readInfo(item, path);
            runOnUiThread(() -> {
                // This is tested on the UI thread, where showInfo sets the token, so a newer
                // showInfo cannot slip between the test and the run.
                if (infoLookup == lookup)
                    done.run();
            });
        }, "track-info").start();
    }

    private Runnable readInfo(final AudioItem item, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            final TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            return () -> new ShowTrackInfoCallback(this, item).onTrackInfoLoaded(info);
        } catch (RuntimeException e) {
            return new ShowTrackInfoError(this);
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to release.
            }
        }
    }


// ::: OVERRIDDEN METHODS
// ################################################################

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        status = findViewById(R.id.status);
        RecyclerView sounds = findViewById(R.id.sounds);
        sounds.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        sounds.addItemDecoration(new SelectiveDividerItemDecoration(this, null, RecyclerView.VERTICAL));
        sounds.setAdapter(adapter);

        String prefix = Audioplayer_Service_PlaylistManager.getActionPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // START is the cache's action that asks nothing more of it than to run.
        bindService(new Intent("com.elsatec.pd.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, BIND_AUTO_CREATE);
        // This is sent right after the bind, so the playlist can arrive before the cache is
        // connected.
        startService(Audioplayer_Service_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // So that a lookup finishing after destroy shows nothing.
        endInfoLookup(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.loading_track_info));
            return dialog;
        }
        // Other ids go to the default, which builds no dialog.
        return super.onCreateDialog(id);
    }


// ::: PRIVATE SUB-CLASSES
// ################################################################

    /** Shows the playlist once it is loaded or expanded, and expands it when nothing is saved. */
    private final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((Audioplayer_Service_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED")
                    .equals(intent.getAction())) {
                expandPlaylist();
            } else {
                // A loaded playlist and an expanded one are both taken from the registry.
                playlist = Audioplayer_Service_PlaylistManager.getLoadedPlaylist();
                // The whole list is replaced, so every tile is bound again.
                adapter.notifyDataSetChanged();
            }
        }
    }

    private final class CacheConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cache = (AudioCacheService) ((ServiceBinder<?>) binder).getService();
            // The file is set on every connect, so a rebound service works on the soundboard's
            // file again.
            cache.setCurrentFile(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    }

    /** Hands a tapped sound's outcome to PlayTrackListener, then shows in the status line what it recorded. */
    private final class TrackListener implements TrackLoader.Listener {
        private final TrackLoader.Listener played;

        TrackListener(AudioItem item) {
            played = new PlayTrackListener(Audioplayer_Activity.this, item);
        }

        @Override
        public void onResult(TrackResult result) {
            played.onResult(result);
        }

        @Override
        public void onError(String reason, int httpStatus) {
            played.onError(reason, httpStatus);
            if (lastError != null)
                status.setText(lastError);
        }
    }

    private final class SoundAdapter extends RecyclerView.Adapter<SoundHolder> {
        @Override
        public SoundHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SoundHolder(getLayoutInflater().inflate(R.layout.audioplayer_item, parent, false));
        }

        @Override
        public void onBindViewHolder(SoundHolder holder, int position) {
            // playlist is non-null here: with no playlist the count is 0 and nothing is bound.
            holder.item = playlist.tracks.get(position);
            ((TextView) holder.itemView).setText(holder.item.title);
        }

        @Override
        public int getItemCount() {
            return playlist == null ? 0 : playlist.tracks.size();
        }
    }

    /** A sound's tile: a tap plays it, a long press shows its info. */
    private final class SoundHolder extends RecyclerView.ViewHolder
            implements SelectiveDividerItemDecoration.Divisible, View.OnClickListener, View.OnLongClickListener {
        AudioItem item;

        SoundHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public boolean isDividable() {
            return true;
        }

        @Override
        public void onClick(View view) {
            play(item);
        }

        @Override
        public boolean onLongClick(View view) {
            showInfo(item);
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }
}

/*
 * Launches Audioplayer_Activity under Robolectric with the cache service already bound and
 * SoundServer serving stubs/sounds on the port of the app's playlist source. start() waits until
 * the playlist has filled the grid, and the helpers read a sound's view, its cache URI, the status
 * line and the latest dialog's message. The tests cover saving the playlist and loading it on the
 * next start, playing a tapped sound or reporting why it cannot, and the long-press info dialog
 * with and without tags or with a failing tag read.
 */
package com.elsatec.pd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The soundboard's jobs through Audioplayer_Activity as it is launched, with the stand-in sound
 * server. Each test taps its own sounds: the cache registry outlives a test.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    /**
     * P prefixes the broadcast actions of the playlist manager.
     */
    static final String P = Audioplayer_Service_PlaylistManager.getActionPrefix() + "broadcast.";
    SoundServer server;
    ActivityController<Audioplayer_Activity> controller;
    Audioplayer_Activity a;
    RecyclerView grid;

    @Before
    public void setUp() throws Exception {
        // The server listens on the port of the configured playlist source, so the app's own
        // requests reach it.
        server = SoundServer.start(new File("stubs/sounds"),
                Uri.parse(Host.app().getString(R.string.soundboard_playlist_source)).getPort());
        // Every source the player opens is reported as 1000 ms long, so playback can start without
        // real decoding.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        controller.destroy();
        Host.stopAll();
        if (server != null)
            server.stop();
    }

    void start() throws InterruptedException {
        // The cache service is created first because Host.service also registers it for
        // bindService, which the activity relies on when it starts.
        Host.service(AudioCacheService.class);
        controller = Robolectric.buildActivity(Audioplayer_Activity.class).setup();
        a = controller.get();
        grid = a.findViewById(R.id.sounds);
        // The playlist loads asynchronously, so the test waits until the grid has children.
        Host.until(() -> grid.getChildCount() > 0);
    }

    View sound(int position) {
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    String uri(int position) {
        // The URI is formed the way TrackLoader forms it, so it matches the key the cache uses.
        return TrackLoader.uriOf(a.playlist.source, a.playlist.tracks.get(position));
    }

    String status() {
        return ((TextView) a.findViewById(R.id.status)).getText().toString();
    }

    static String info() {
        return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    @Test
    public void startShowsTheSoundsAndSavesThemForTheNextStart() throws Exception {
        Host.Broadcasts playlist = new Host.Broadcasts(P + "PLAYLIST_SAVED", P + "PLAYLIST_LOADED");
        start();
        assertEquals(6, grid.getAdapter().getItemCount());
        assertEquals("Bell", ((TextView) sound(0)).getText().toString());
        assertNotNull(playlist.await(P + "PLAYLIST_SAVED", 5000));
        // Destroying everything and starting again makes the second start load the saved playlist,
        // which the PLAYLIST_LOADED broadcast and the sixth title show.
        controller.destroy();
        Host.stopAll();
        start();
        assertNotNull(playlist.await(P + "PLAYLIST_LOADED", 5000));
        assertEquals("Gong", a.playlist.tracks.get(5).title);
    }

    @Test
    public void tapPlaysTheDownloadedSoundOrTellsWhyNot() throws Exception {
        start();
        sound(0).performClick();
        SoundboardService playback = Host.service(SoundboardService.class);
        Host.until(() -> playback.playbackState == AudioService.PlaybackState.Playing);
        assertEquals("Bell", playback.getTitle());
        // The cached file must hold the stub's bytes unchanged.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/sounds/bell.wav")),
                Files.readAllBytes(Paths.get(a.cache.getFilePath(uri(0)))));
        assertEquals("Playing: Bell", status());

        // A one-element array lets the anonymous listener record the status; 0 means no answer
        // yet.
        int[] httpStatus = { 0 };
        TrackLoader.Listener played = new PlayTrackListener(a, null);
        new TrackLoader(a, a.cache, a.playlist.source, new AudioItem("missing.wav", "", "", "")).load(
                new TrackLoader.Listener() {
                    public void onResult(TrackResult result) { }

                    public void onError(String reason, int status) {
                        httpStatus[0] = status;
                        played.onError(reason, status);
                    }
                });
        Host.until(() -> httpStatus[0] != 0);
        assertEquals(404, httpStatus[0]);
        // A 404 passed to PlayTrackListener leaves lastError unset.
        assertNull(a.lastError);

        // Once the server is stopped, tapping a sound fails with a refused connection, which is
        // expected in both lastError and the status line.
        server.stop();
        server = null;
        sound(3).performClick();
        Host.until(() -> a.lastError != null);
        assertTrue(a.lastError, a.lastError.contains("refused"));
        assertEquals(a.lastError, status());
    }

    @Test
    public void longPressShowsTheTrackInfo() throws Exception {
        start();
        sound(1).performLongClick();
        // Before any download, the info shows only the title and the description.
        assertEquals("Beep\nA fading 1000 Hz tone", info());

        sound(1).performClick();
        Host.until(() -> a.cache.hasCachedFile(uri(1)));
        String path = a.cache.getFilePath(uri(1));
        // Once the file is cached, tags registered for its path are expected in the info between
        // the title and the description.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Elsa");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Tone");
        sound(1).performLongClick();
        Host.until(() -> info().startsWith("Beep\n"));
        assertEquals("Beep\nArtist: Elsa\nGenre: Tone\nA fading 1000 Hz tone", info());

        // A tag read that throws on the cached file ends in the unable_to_get_track_info toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        sound(1).performLongClick();
        Host.until(() -> a.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }
}

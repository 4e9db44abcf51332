/*
 * Starts SoundboardService with its soundboard action intents under Robolectric and checks
 * playback, audio focus and the foreground notification through the MediaPlayer and AudioManager
 * shadows. setUp captures each newly created MediaPlayer and its shadow, so assertions always look
 * at the latest player. It also gives both test URIs 1000 ms of media so their data sources
 * resolve. send starts the service and idles the main looper so the intent is handled before
 * asserting, and wait moves the looper clock so position and completion advance.
 */
package com.elsatec.pd;

import static com.elsatec.pd.AudioService.PlaybackState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.*;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/** SoundboardService and the AudioService it stands on, started with the app's intents. */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    static final Uri A = Uri.parse("file:///sounds/a.mp3"), B = Uri.parse("file:///sounds/b.mp3");
    /**
     * Shadow of the latest player; replaced whenever the service creates a new one.
     */
    ShadowMediaPlayer mp;
    MediaPlayer player;
    ShadowAudioManager am;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setCreateListener((p, shadow) -> { player = p; mp = shadow; });
        for (Uri u : new Uri[] { A, B })
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Host.app(), u), new MediaInfo(1000, 0));
        am = shadowOf(Host.app().getSystemService(AudioManager.class));
        // Passes null to AudioService's static playlist hook so no playlist expanded in an earlier
        // test carries over.
        AudioService.onPlaylistExpanded(null);
    }

    /**
     * The action is a suffix, e.g. PLAY becomes com.elsatec.pd.soundboard.action.PLAY, and the
     * title extra shows up in the notification text.
     */
    static SoundboardService send(String action, Uri uri, String title) {
        SoundboardService s = Host.start(SoundboardService.class, new Intent("com.elsatec.pd.soundboard.action." + action,
                uri, Host.app(), SoundboardService.class).putExtra("com.elsatec.pd.extra.TITLE", title));
        Host.idle();
        return s;
    }

    static void wait(int ms) {
        // Advances the main looper's clock by ms and runs whatever falls due, which also moves the
        // shadow player's position on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Text of the last foreground notification, e.g. Gong (Playing).
     */
    static String text(SoundboardService s) {
        return shadowOf(s).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void playsSoundAndRestartsIt() {
        SoundboardService s = send("PLAY", A, "Gong");
        assertEquals(Playing, s.playbackState);
        // Checked by identity: focus is requested with the service's own AudioFocusRequest.
        assertSame(s.getAudioFocusRequest(), am.getLastAudioFocusRequest().audioFocusRequest);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, s.getAudioFocusRequest().getFocusGain());
        assertEquals("Gong (Playing)", text(s));
        // After 300 ms the position is past zero, so a position of 0 after the second PLAY shows
        // the sound restarted.
        wait(300);
        send("PLAY", A, "Gong");
        assertEquals(0, player.getCurrentPosition());
        assertEquals(STARTED, mp.getState());
    }

    @Test
    public void actionsLeaveTheirState() throws Exception {
        SoundboardService s = send("PLAY", A, "Gong");
        // Notification action 0 is pause and action 1 stop; sending the PendingIntent and idling
        // runs it through the service.
        shadowOf(s).getLastForegroundNotification().actions[0].actionIntent.send(); // pause
        Host.idle();
        assertEquals(PAUSED, mp.getState());
        assertSame(s.getAudioFocusRequest(), am.getLastAbandonedAudioFocusRequest());
        // The player is paused here, so PLAY_IF_PAUSED resumes it and takes focus again.
        send("PLAY_IF_PAUSED", null, null);
        assertEquals(STARTED, mp.getState());
        assertEquals(AudioService.AudioFocus.Focused, s.audioFocus);
        send("PAUSE_IF_PLAYING", null, null);
        assertEquals(Paused, s.playbackState);
        send("PLAY", A, "Gong");
        wait(300);
        send("REWIND", null, null);
        assertEquals(0, player.getCurrentPosition());
        assertEquals(Playing, s.playbackState);
        shadowOf(s).getLastForegroundNotification().actions[1].actionIntent.send(); // stop
        Host.idle();
        // Stop releases the player, drops focus and leaves the foreground.
        assertEquals(END, mp.getState());
        assertEquals(Stopped, s.playbackState);
        assertEquals(AudioService.AudioFocus.NoFocus, s.audioFocus);
        assertTrue(shadowOf(s).isForegroundStopped());
        send("PLAY", A, "Gong");
        // With no expanded playlist, SKIP stops playback.
        send("SKIP", null, null);
        assertEquals(END, mp.getState());
        assertEquals(Stopped, s.playbackState);
    }

    @Test
    public void noiseOnlyPausesPlayback() {
        SoundboardService s = send("PLAY", A, "Gong");
        // The noisy broadcast pauses; after STOP it leaves the state at Stopped.
        Host.app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Host.idle();
        assertEquals(PAUSED, mp.getState());
        send("STOP", null, null);
        Host.app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Host.idle();
        assertEquals(Stopped, s.playbackState);
    }

    @Test
    public void focusLossPausesAndGainResumes() {
        SoundboardService s = send("PLAY", A, "Gong");
        AudioManager.OnAudioFocusChangeListener l = am.getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();
        // A transient loss pauses but keeps the focus request, so the gain below resumes.
        l.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(PAUSED, mp.getState());
        assertNull(am.getLastAbandonedAudioFocusRequest());
        l.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(STARTED, mp.getState());
        // lost for good: paused, and the focus is given up so that no gain resumes it
        l.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(Paused, s.playbackState);
        assertNotNull(am.getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void bindingGivesTheService() {
        // The binder is cast to ServiceBinder and must hand back the instance already running.
        SoundboardService s = Host.service(SoundboardService.class);
        Object[] got = new Object[1];
        Host.app().bindService(new Intent(Host.app(), SoundboardService.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName n, IBinder b) { got[0] = ((ServiceBinder<?>) b).getService(); }
            public void onServiceDisconnected(ComponentName n) { }
        }, Context.BIND_AUTO_CREATE);
        Host.idle();
        assertSame(s, got[0]);
    }

    @Test
    public void anotherSoundReplacesTheCurrentOneWhichEndsAtItsEnd() throws Exception {
        SoundboardService s = send("PLAY", A, "Gong");
        send("PLAY", B, "Bell");
        assertEquals(DataSource.toDataSource(Host.app(), B), mp.getDataSource());
        assertEquals("Bell (Playing)", text(s));
        // 1500 ms is past B's 1000 ms length, so completion stops the service and takes it out of
        // the foreground.
        wait(1500);
        assertEquals(Stopped, s.playbackState);
        assertTrue(shadowOf(s).isForegroundStopped());
        // a sound that cannot be read is not played and holds no focus
        ShadowMediaPlayer.addException(DataSource.toDataSource(Host.app(), A), new IOException());
        send("PLAY", A, "Gong");
        assertEquals(Stopped, s.playbackState);
        assertEquals(AudioService.AudioFocus.NoFocus, s.audioFocus);
    }

    @Test
    public void skipPlaysTheExpandedPlaylistsTracksAndUrlPlaysFromItsPosition() throws Exception {
        // Track URIs are this source string plus a file name, e.g. source + bell.wav, so each is
        // given media info.
        String source = Host.app().getString(R.string.soundboard_playlist_source), prefix = Audioplayer_Service_PlaylistManager.getActionPrefix(),
                extra = "com.elsatec.pd.PlaylistManager.extra.";
        for (String file : new String[] { "bell.wav", "beep.wav", "gong.wav" })
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Host.app(), Uri.parse(source + file)), new MediaInfo(1000, 0));
        // Only source is set; EXPAND fills the tracks from the four soundboard arrays.
        Playlist loaded = new Playlist();
        loaded.source = source;
        Audioplayer_Service_PlaylistManager.setLoadedPlaylist(loaded);
        Host.Broadcasts b = new Host.Broadcasts(prefix + "broadcast.PLAYLIST_EXPANDED");
        Host.start(Audioplayer_Service_PlaylistManager.class, new Intent(prefix + "action.EXPAND")
                .putExtra(extra + "FILES_RES_ID", R.array.soundboard_files).putExtra(extra + "TITLES_RES_ID", R.array.soundboard_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.soundboard_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.soundboard_track_types));
        assertNotNull(b.await(prefix + "broadcast.PLAYLIST_EXPANDED", 5000));
        // SKIP from a fresh service starts the first expanded track, bell.wav titled Bell; the
        // next SKIP moves to beep.wav.
        SoundboardService s = send("SKIP", null, null);
        assertEquals(DataSource.toDataSource(Host.app(), Uri.parse(source + "bell.wav")), mp.getDataSource());
        assertEquals(Playing, s.playbackState);
        assertEquals("Bell (Playing)", text(s));
        send("SKIP", null, null);
        assertEquals(DataSource.toDataSource(Host.app(), Uri.parse(source + "beep.wav")), mp.getDataSource());
        assertEquals("Beep (Playing)", text(s));
        // URL plays the given URI starting at START_POSITION in milliseconds, so the position
        // reads 400 right after it starts.
        Host.start(SoundboardService.class, new Intent("com.elsatec.pd.soundboard.action.URL", Uri.parse(source + "gong.wav"))
                .putExtra("com.elsatec.pd.extra.TITLE", "Gong").putExtra("com.elsatec.pd.extra.START_POSITION", 400L));
        Host.idle();
        assertEquals(DataSource.toDataSource(Host.app(), Uri.parse(source + "gong.wav")), mp.getDataSource());
        assertEquals(STARTED, mp.getState());
        assertEquals(400, player.getCurrentPosition());
        assertEquals("Gong (Playing)", text(s));
    }
}

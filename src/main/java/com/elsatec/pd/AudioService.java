package com.elsatec.pd;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * The base of the app's playback services. It plays one track at a time with a MediaPlayer,
 * keeps the playback state and the audio focus, shows the foreground notification and does the
 * work of the actions that its subclass dispatches from onStartCommand. The subclass names the
 * actions, requests and gives up the focus, and plays tracks given by URL.
 */
public abstract class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    /**
     * Changing this id creates a new channel on API 26 and up; the user's settings of the old
     * channel do not carry over.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";

// ::: ABSTRACT METHODS
// ################################################################

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();

    protected abstract void onPlaybackPaused();

    protected abstract void onPlaybackStopped();

    protected abstract void onPlaybackStarted();

    protected abstract void onPlaybackCompleted();

    /** Plays the track at the URL from startPosition, in milliseconds. */
    protected abstract void playUrl(String url, long startPosition);

    /** Gets the track at the URL ready without playing it. */
    protected abstract void loadUrl(String url);

    /** Sets audioFocus to Focused when a request is granted. */
    abstract void tryToGetAudioFocus();

    /** Sets audioFocus to NoFocus when the focus is given up. */
    abstract void giveUpAudioFocus();

    /**
     * This is the id for startForeground, which must not be 0.
     */
    abstract int getNotificationId();

    /** Tells this service's notification action intents from other services' ones. */
    abstract int getServiceType();

    /** The request that audioFocusHelper uses from API O. */
    abstract AudioFocusRequest getAudioFocusRequest();

// ::: TYPES
// ################################################################

    enum PlaybackState {
        Stopped,
        /** The MediaPlayer prepares the track; onPrepared starts it. */
        Preparing,
        Playing,
        Paused
    }

    enum AudioFocus {
        NoFocus,
        Focused
    }

    /**
     * The commands that can be given to the service's MediaPlayer.
     */
    final class PlayerControl {
        enum Command { SEEK_TO }

        /** Whether the command can be given now: a MediaPlayer seeks only once prepared. */
        boolean supports(Command command) {
            return player != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused);
        }

        void seekTo(int ms) {
            player.seekTo(ms);
        }
    }

    /**
     * Requests and abandons the audio focus, each returning whether AudioManager granted it, and
     * hands the focus changes to the service.
     */
    final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        boolean requestFocus(AudioFocusRequest request) {
            // A delayed grant, AUDIOFOCUS_REQUEST_DELAYED, counts as not granted here.
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int streamType) {
            // The older form, which takes this helper as its listener.
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                audioFocus = AudioFocus.Focused;
                // Only a pause for a short loss keeps the focus, so only that pause resumes.
                if (playbackState == PlaybackState.Paused)
                    resume();
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                pause(true);
            } else {
                // A loss for a while, ducking included (the request pauses when ducked).
                pause(false);
            }
        }
    }

// ::: PROPERTIES
// ################################################################

    /** The playlist that a playlist service last loaded or expanded; skip() goes through it. */
    private static volatile Playlist playlist;

    PlaybackState playbackState = PlaybackState.Stopped;
    AudioFocus audioFocus = AudioFocus.NoFocus;
    AudioFocusHelper audioFocusHelper;
    /** Null while there is no MediaPlayer. */
    PlayerControl playerControl;

    private MediaPlayer player;
    private Uri trackUri;
    private String title;
    /** Where the track that play() was last given starts, in milliseconds; 0 once started. */
    private long startPosition;
    /** The URL last handed to playUrl. */
    private String trackUrl;

// ::: STATIC METHODS
// ################################################################

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

// ::: LIFECYCLE
// ################################################################

    @Override
    public void onCreate() {
        super.onCreate();
        // Built here, not in a field initializer: the helper's own field calls getSystemService,
        // which works only once the service's context is attached.
        audioFocusHelper = new AudioFocusHelper();
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        stop();
        onPlaybackCompleted();
    }

// ::: ACTIONS
// ################################################################

    /**
     * Plays the track whose Uri is the intent's data, titled by its com.elsatec.pd.extra.TITLE,
     * from its com.elsatec.pd.extra.START_POSITION. The same track goes on when it plays or
     * prepares and resumes when paused.
     */
    void play(Intent intent) {
        tryToGetAudioFocus();
        Uri uri = intent.getData();
        // The intent must carry data. The same Uri while Playing or Preparing changes nothing.
        if (uri.equals(trackUri) && playbackState != PlaybackState.Stopped) {
            if (playbackState == PlaybackState.Paused)
                resume();
            return;
        }
        // These are set before setDataSource. On a failure the state becomes Stopped, so playing
        // the same Uri again starts afresh.
        trackUri = uri;
        title = intent.getStringExtra("com.elsatec.pd.extra.TITLE");
        startPosition = intent.getLongExtra("com.elsatec.pd.extra.START_POSITION", 0);
        if (player == null) {
            player = new MediaPlayer();
            player.setAudioAttributes(getAudioAttributes());
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            playerControl = new PlayerControl();
        } else {
            // reset takes the player back to Idle, the only state setDataSource accepts.
            player.reset();
        }
        try {
            player.setDataSource(getApplicationContext(), uri);
        } catch (IOException e) {
            stop();
            return;
        }
        // Preparing runs no hook of setPlaybackState.
        setPlaybackState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    /** Pauses a playing track; giveUpFocus also gives up the audio focus. */
    void pause(boolean giveUpFocus) {
        // Only a playing track is paused, but giveUpFocus applies in any state. A focus loss while
        // Preparing gives up the focus and lets preparing go on.
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            setPlaybackState(PlaybackState.Paused);
        }
        if (giveUpFocus)
            giveUpAudioFocus();
    }

    void pauseIfPlaying() {
        // Unlike pause(true), this gives up the focus only when a track was playing.
        if (playbackState == PlaybackState.Playing)
            pause(true);
    }

    /** Resumes the paused track. */
    void playIfPaused(Intent intent) {
        // A Stopped or Preparing service is left as it is.
        if (playbackState == PlaybackState.Paused) {
            tryToGetAudioFocus();
            resume();
        }
    }

    /** Ends the track, gives up the focus and the notification. */
    void stop() {
        if (player != null) {
            player.release();
            player = null;
            // Cleared together with the player, so rewind finds no control to use.
            playerControl = null;
        }
        // onPlaybackStopped runs only if the state was not already Stopped. The focus and the
        // notification are given up in any case.
        setPlaybackState(PlaybackState.Stopped);
        giveUpAudioFocus();
        stopForeground(true);
    }

    /**
     * Ends the current track and plays the playlist's track after the one last handed to playUrl,
     * or its first track.
     */
    void skip() {
        // The current track ends first, so onPlaybackStopped runs before the next track starts.
        stop();
        // Read once, so a playlist replaced on another thread during the loop does not mix two
        // lists.
        Playlist list = playlist;
        if (list == null)
            return;
        int next = 0;
        // The last match wins; no match, or no trackUrl, leaves next at 0, the first track. With
        // three tracks, after the second track next is 2; after the third it is 3 and nothing
        // plays.
        for (int i = 0; i < list.tracks.size(); i++) {
            if (TrackLoader.uriOf(list.source, list.tracks.get(i)).equals(trackUrl))
                next = i + 1;
        }
        if (next < list.tracks.size()) {
            trackUrl = TrackLoader.uriOf(list.source, list.tracks.get(next));
            title = list.tracks.get(next).title;
            playUrl(trackUrl, 0);
        }
    }

    void rewind() {
        if (playerControl != null && playerControl.supports(PlayerControl.Command.SEEK_TO))
            playerControl.seekTo(0);
    }

    /**
     * Plays the URL that is the intent's data, titled by its com.elsatec.pd.extra.TITLE, from its
     * com.elsatec.pd.extra.START_POSITION.
     */
    void processUrlRequest(Intent intent) {
        // Kept so that skip() can find its place in the playlist.
        trackUrl = intent.getDataString();
        title = intent.getStringExtra("com.elsatec.pd.extra.TITLE");
        playUrl(trackUrl, intent.getLongExtra("com.elsatec.pd.extra.START_POSITION", 0));
    }

// ::: METHODS
// ################################################################

    /** Sets the state, calling the hook of the state it changes to. */
    void setPlaybackState(PlaybackState state) {
        // An unchanged state does not call its hook again.
        if (state == playbackState)
            return;
        playbackState = state;
        if (state == PlaybackState.Playing)
            onPlaybackStarted();
        else if (state == PlaybackState.Paused)
            onPlaybackPaused();
        else if (state == PlaybackState.Stopped)
            onPlaybackStopped();
    }

    /** The title of the track that play() was last given. */
    String getTitle() {
        return title;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /** Starts the prepared or paused MediaPlayer, a newly prepared one at its start position. */
    void startPlayer() {
        // Cast to int, so a position past Integer.MAX_VALUE ms, about 24.8 days, does not fit.
        if (startPosition > 0)
            player.seekTo((int) startPosition);
        // Cleared so that a later resume of the same track does not seek back.
        startPosition = 0;
        player.start();
    }

    /** Runs the service in the foreground with a notification of the text and the pause and stop actions. */
    void updateNotification(String text) {
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .setShowWhen(false)
                .addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_notification_pause), actionIntent(getPauseAction()))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_notification_stop), actionIntent(getStopAction()))
                .build();
        // A repeated call with the same id replaces the notification shown.
        startForeground(getNotificationId(), notification);
    }

    private PendingIntent actionIntent(String action) {
        // PendingIntents with the same request code, action and class are one; pause and stop
        // differ by action, so each keeps its own.
        return PendingIntent.getService(this, getServiceType(), new Intent(action, null, this, getClass()),
                PendingIntent.FLAG_IMMUTABLE);
    }

    private void resume() {
        // The state and its hook come before start, so onPlaybackStarted runs while the player is
        // still paused or only prepared.
        setPlaybackState(PlaybackState.Playing);
        startPlayer();
    }
}

/*
 * Audio playback service for the soundboard, built on AudioService, which supplies the playback
 * state, player control and notification calls used here. onStartCommand maps fixed action strings
 * to play, pause, skip, stop, rewind, URL and conditional play or pause operations. playUrl goes
 * through the same play path, carrying the URL as intent data. Audio focus is requested and
 * abandoned through audioFocusHelper, using a cached AudioFocusRequest on Android O and later and
 * the music stream before that. While the service exists, a receiver for the audio-becoming-noisy
 * broadcast turns that event into a pause command.
 */
package com.elsatec.pd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

// ::: OVERRIDDEN ABSTRACT METHODS
// ################################################################

    @Override
    public final String getPlayAction() { return "com.elsatec.pd.soundboard.action.PLAY"; }

    /**
     * These action strings are repeated as literals in onStartCommand, so a change must be made in
     * both places or that action stops being handled.
     */
    @Override
    public final String getPauseAction() { return "com.elsatec.pd.soundboard.action.PAUSE"; }

    @Override
    public final String getStopAction() { return "com.elsatec.pd.soundboard.action.STOP"; }

    @Override
    public final String getSkipAction() { return "com.elsatec.pd.soundboard.action.SKIP"; }

    @Override
    public final String getRewindAction() { return "com.elsatec.pd.soundboard.action.REWIND"; }

    /**
     * The playback lifecycle hooks are all empty in this service.
     */
    @Override
    protected final void onPlaybackPaused() {

    }

    @Override
    protected final void onPlaybackStopped() { }

    @Override
    protected final void onPlaybackStarted() {

    }

    @Override
    protected final void onPlaybackCompleted() { }

    @Override
    protected final void playUrl(String url, long startPosition) {
        // Routes URL playback through play, so a replay while already playing restarts from zero;
        // the title and start position travel as intent extras.
        play(new Intent(getPlayAction(), Uri.parse(url))
                .putExtra("com.elsatec.pd.extra.TITLE", getTitle())
                .putExtra("com.elsatec.pd.extra.START_POSITION", startPosition));
    }

    @Override
    protected final void loadUrl(String url) { }

    @Override
    final void tryToGetAudioFocus() {
        // Focus is only marked Focused when it is not already held, a helper exists and the
        // request succeeds; otherwise audioFocus is left unchanged.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(audioFocus != AudioFocus.Focused && audioFocusHelper!=null && audioFocusHelper.requestFocus(getAudioFocusRequest())){
                audioFocus = AudioFocus.Focused;
            }
        } else {
            if(audioFocus != AudioFocus.Focused && audioFocusHelper!=null && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)){
                audioFocus = AudioFocus.Focused;
            }
        }
    }

    @Override
    final void giveUpAudioFocus() {
        // On O and later, abandons focus with the same cached request object that was used to
        // request it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(audioFocus == AudioFocus.Focused && audioFocusHelper!=null && audioFocusHelper.abandonFocus(getAudioFocusRequest())){
                audioFocus = AudioFocus.NoFocus;
            }
        } else {
            if(audioFocus == AudioFocus.Focused && audioFocusHelper!=null && audioFocusHelper.abandonFocus()){
                audioFocus = AudioFocus.NoFocus;
            }
        }
    }

    @Override
    final int getNotificationId() {
        return 2;
    }

    /**
     * The seek back to zero happens only when already Playing and the player control supports
     * seeking; in every case the intent is then passed to the superclass.
     */
    @Override
    final void play(Intent data) {
        // restart from the beginning if already playing
        if (playbackState == PlaybackState.Playing && playerControl != null && playerControl.supports(PlayerControl.Command.SEEK_TO)) {
            playerControl.seekTo(0);
        }
        super.play(data);
    }

    @Override
    final int getServiceType() {
        return 1;
    }

// ::: OVERRIDDEN METHODS
// ################################################################

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        // Built lazily once and cached, so requesting and abandoning focus use one object; the
        // builder needs Android O, which both callers check first.
        if(audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return audioFocusRequest;
    }

    protected AudioFocusRequest audioFocusRequest = null;


    @Override
    public void onCreate() {
        super.onCreate();

        // set up intent receiver for events of interest
        try {
            // Registered on the application context; any failure is swallowed so that service
            // creation continues.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) { }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Unregistering a receiver that was never registered throws, so the failure is caught
            // and ignored.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception e) { }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Marks the state Playing and updates the notification before the player is started.
        setPlaybackState(PlaybackState.Playing);

        String title = getTitle();
        // Appends the playing label, in parentheses, to the current title.
        title += " (" + getString(R.string.audio_notification_playing) + ")";
        updateNotification(title);

        startPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {

        // A null intent does nothing, and an unknown action falls through every branch and is
        // ignored.
        if (intent != null) {
            String action = intent.getAction();

            if ("com.elsatec.pd.soundboard.action.PLAY".equals(action)) {
                play(intent);
            }

            else if ("com.elsatec.pd.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            }

            else if ("com.elsatec.pd.soundboard.action.SKIP".equals(action)) {
                skip();
            }

            else if ("com.elsatec.pd.soundboard.action.STOP".equals(action)) {
                stop();
            }

            else if ("com.elsatec.pd.soundboard.action.REWIND".equals(action)) {
                rewind();
            }

            else if ("com.elsatec.pd.soundboard.action.URL".equals(action)) {
                processUrlRequest(intent);
            }

            else if ("com.elsatec.pd.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            }

            else if ("com.elsatec.pd.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        return START_NOT_STICKY; // Means we started the service, but don't want it to restart.
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

// ::: PRIVATE PROPERTIES
// ################################################################

    /**
     * Pauses playback when audio is about to become noisy, e.g. when headphones are unplugged.
     */
    private BroadcastReceiver noisyReceiver =  new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Turns the noisy event into a PAUSE intent and passes it straight to onStartCommand,
            // so it runs on the thread delivering the broadcast rather than through startService;
            // the startId of 0 does not come from the system.
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                final Intent mediaButtonIntent = new Intent("com.elsatec.pd.soundboard.action.PAUSE", null, context, AudioService.class);
                mediaButtonIntent.putExtra("com.elsatec.pd.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(mediaButtonIntent, 0, 0);
            }
        }
    };

}

package com.elsatec.pd;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Foreground service that saves the registry's cache map of FILENAME to the app's private file of
 * that name, and broadcasts SAVED, or ERROR when there is no such map or it cannot be written.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // The notification the saver and the updater show while they run in the foreground.
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, AudioCacheService.NOTIFICATION_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
    }

    // Writes the map to the private file. The map is locked from the opening of the file, so two
    // writers of one map do not mix their output.
    static void save(Context context, String fileName, AudioCacheMap map) throws IOException {
        // map.write takes the same lock again, which Java's reentrant locks allow.
        synchronized (map) {
            // MODE_PRIVATE replaces the file. A write that fails partway leaves a cut-off file,
            // which the loader then reports as ERROR.
            try (OutputStream out = context.openFileOutput(fileName, MODE_PRIVATE)) {
                map.write(out);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // It starts in onCreate, so the notification is up before the first intent is handled.
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.elsatec.pd.extra.FILENAME");
        boolean saved = false;
        // Without a registered map nothing is written; the saver never reads the file itself.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (map != null) {
            try {
                save(this, fileName, map);
                saved = true;
            } catch (IOException | IllegalArgumentException e) {
                // Reported as ERROR below.
            }
        }
        Intent broadcastIntent = new Intent(saved ? "com.elsatec.pd.AudioCacheSaver.broadcast.SAVED"
                : "com.elsatec.pd.AudioCacheSaver.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elsatec.pd.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}

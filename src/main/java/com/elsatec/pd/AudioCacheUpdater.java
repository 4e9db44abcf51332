package com.elsatec.pd;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Foreground service that records a download finished for a cache file other than the current
 * one: SET_DOWNLOADED marks KEY as downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the
 * registry's, else the one saved, else a new one) and saves that map. It broadcasts SAVED or
 * ERROR with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action does nothing and broadcasts nothing.
        if (!"com.elsatec.pd.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        final String fileName = intent.getStringExtra("com.elsatec.pd.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.elsatec.pd.extra.KEY");
        final String path = intent.getStringExtra("com.elsatec.pd.extra.PATH");
        boolean saved = false;
        try {
            // The registry's map comes first, so changes made since the last save are not replaced
            // by the file's items.
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                // Evictions while reading delete files silently, because this map has no removal
                // listener.
                map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                try (InputStream in = openFileInput(fileName)) {
                    map.read(in);
                } catch (FileNotFoundException e) {
                    // Nothing saved yet: the new map is the file's first.
                }
                // The map is registered when read in full or when nothing was saved yet; a failed
                // read registers nothing.
                AudioCacheService.putCacheMap(fileName, map);
            }
            // The path and the flag are set before the status, so a listener told of DOWNLOADED
            // finds both already set.
            map.setItemPath(key, path);
            map.setItemDownloaded(key, true);
            map.setItemState(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.save(this, fileName, map);
            saved = true;
        } catch (IOException | IllegalArgumentException e) {
            // Reported as ERROR below.
        }
        Intent broadcastIntent = new Intent(saved ? "com.elsatec.pd.AudioCacheUpdater.broadcast.SAVED"
                : "com.elsatec.pd.AudioCacheUpdater.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // These are sent on ERROR as well, so every outcome names its download.
        broadcastIntent.putExtra("com.elsatec.pd.extra.KEY", key);
        broadcastIntent.putExtra("com.elsatec.pd.extra.PATH", path);
        broadcastIntent.putExtra("com.elsatec.pd.extra.AUTOPLAY",
                intent.getBooleanExtra("com.elsatec.pd.extra.AUTOPLAY", false));
        // It is added only when present, so the receiver's lookup gives null when none was given.
        Parcelable autoplayIntent = intent.getParcelableExtra("com.elsatec.pd.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null)
            broadcastIntent.putExtra("com.elsatec.pd.extra.AUTOPLAY_INTENT", autoplayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}

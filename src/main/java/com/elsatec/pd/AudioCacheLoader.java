package com.elsatec.pd;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Service that reads the cache map saved in the app's private file FILENAME into the registry,
 * under that name, and broadcasts LOADED, FILE_NOT_FOUND or ERROR, each with FILENAME and the
 * request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.elsatec.pd.extra.FILENAME");
        String action = "com.elsatec.pd.AudioCacheLoader.broadcast.LOADED";
        // This map has no removal listener. If the saved map is larger than the default capacity,
        // its oldest items are evicted while reading and their files deleted, and no one is told.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try (InputStream in = openFileInput(fileName)) {
            map.read(in);
            // The map is registered only after a complete read, so a failed read leaves the
            // registry as it was.
            AudioCacheService.putCacheMap(fileName, map);
        } catch (FileNotFoundException e) {
            // No file of this name could be opened. This is reported apart from ERROR.
            action = "com.elsatec.pd.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            action = "com.elsatec.pd.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elsatec.pd.extra.FILENAME", fileName);
        // The request's flag is sent back unchanged, so the receiver knows what the load was for.
        broadcastIntent.putExtra("com.elsatec.pd.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.elsatec.pd.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}

package com.elsatec.pd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Gets an AudioItem's sound into the audio cache through the bound AudioCacheService (the item's
 * file against the playlist's source) and reports the cached file, or why it could not be had:
 * the server's status for an HTTP error, -1 for another failed download, -2 when cancelled, -3
 * when the cache refuses the request.
 */
public class TrackLoader extends BroadcastReceiver {

// ::: PUBLIC SUB-CLASSES
// ################################################################

    public interface Listener {
        void onResult(TrackResult result);

        /**
         * Called at most once for each load, in place of onResult; reason is null when the
         * broadcast carried no message.
         */
        void onError(String reason, int httpStatus);
    }


// ::: PRIVATE PROPERTIES
// ################################################################

    private final Context context;
    private final AudioCacheService cache;
    private final String fromUri;
    /**
     * Set by load before the receiver is registered, so onReceive always has a listener.
     */
    private Listener listener;


// ::: PUBLIC METHODS
// ################################################################

    public TrackLoader(Context context, AudioCacheService cache, String source, AudioItem item) {
        this.context = context;
        this.cache = cache;
        // Worked out once; onReceive picks out this load's broadcasts by this exact string.
        this.fromUri = uriOf(source, item);
    }

    /**
     * The URI the cache knows the item's sound by: its file against the source; a file that is a
     * URL of its own is taken as it is.
     */
    public static String uriOf(String source, AudioItem item) {
        try {
            return new URL(new URL(source), item.file).toString();
        } catch (MalformedURLException e) {
            // A source or file that URL cannot parse leaves the file as given.
            return item.file;
        }
    }

    /**
     * Asks the cache for the sound; the listener hears once, on the main thread.
     */
    public void load(Listener listener) {
        this.listener = listener;
        IntentFilter filter = new IntentFilter("com.elsatec.pd.FileDownloader.broadcast.DOWNLOADED");
        filter.addAction("com.elsatec.pd.FileDownloader.broadcast.ERROR");
        filter.addAction("com.elsatec.pd.FileDownloader.broadcast.CANCELLED");
        filter.addAction("com.elsatec.pd.AudioCache.broadcast.ALREADY_IN_CACHE");
        // A broadcast carrying CATEGORY_DEFAULT matches only if the filter lists that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the request, because a reply sent at once, such as ALREADY_IN_CACHE,
        // would otherwise reach no receiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        if (!cache.requestDownload(fromUri, false, false, null)) {
            // A refused request leaves no receiver behind, and the listener hears -3 before load
            // returns.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            listener.onError(context.getString(R.string.download_not_requested), -3);
        }
    }


// ::: OVERRIDDEN METHODS

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other sounds' downloads go by.
        if (!fromUri.equals(intent.getStringExtra("com.elsatec.pd.extra.FROM_URI")))
            return;
        // Unregistering on the first matching broadcast is what makes the listener hear only once.
        LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this);
        String action = intent.getAction();
        if ("com.elsatec.pd.FileDownloader.broadcast.ERROR".equals(action)) {
            // Without an HTTP status in the broadcast, -1 is reported.
            listener.onError(intent.getStringExtra("com.elsatec.pd.extra.ERROR_MESSAGE"),
                    intent.getIntExtra("com.elsatec.pd.extra.HTTP_STATUS", -1));
        } else if ("com.elsatec.pd.FileDownloader.broadcast.CANCELLED".equals(action)) {
            listener.onError(this.context.getString(R.string.download_cancelled), -2);
        } else {
            // DOWNLOADED and ALREADY_IN_CACHE both name the cached file.
            listener.onResult(new TrackResult(intent.getStringExtra("com.elsatec.pd.extra.TO_PATH")));
        }
    }
}

/*
 * Hands a loaded track result to Audioplayer_Activity.playTrack with the stored item, and records
 * an error as the activity's lastError only for the codes -3 and -1.
 */
package com.elsatec.pd;

final class PlayTrackListener implements TrackLoader.Listener
{
    final Audioplayer_Activity activity;
    final AudioItem item;

    PlayTrackListener(Audioplayer_Activity activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result)
    {
        Audioplayer_Activity.playTrack(activity, item, result);
    }

    @Override
    public final void onError(String reason, int httpStatus)
    {
        if ((httpStatus == -3) || (httpStatus == -1))
            activity.lastError = reason;
    }
}

package com.elsatec.pd;

import android.widget.Toast;

/**
 * Reports that the track info could not be had, with a long toast in place of the info dialog.
 */
final class ShowTrackInfoError implements Runnable
{
    final Audioplayer_Activity activity;

    ShowTrackInfoError(Audioplayer_Activity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is dismissed first so it does not stay open behind the message.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

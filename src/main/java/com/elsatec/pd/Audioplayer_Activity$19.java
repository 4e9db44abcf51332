package com.elsatec.pd;

import android.widget.Toast;

final class Audioplayer_Activity$19 implements Runnable
{
    final Audioplayer_Activity this$0;

    Audioplayer_Activity$19(Audioplayer_Activity this$0)
    {
        this.this$0 = this$0;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is dismissed first so it does not stay open behind the
        // message.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}

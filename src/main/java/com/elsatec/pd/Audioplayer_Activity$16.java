package com.elsatec.pd;

final class Audioplayer_Activity$16 implements TrackLoader.Listener
{
    final Audioplayer_Activity this$0;
    final AudioItem item;

    Audioplayer_Activity$16(Audioplayer_Activity this$0, AudioItem paramAudioItem)
    {
        this.this$0 = this$0;
        item = paramAudioItem;
    }

    @Override
    public final void onResult(TrackResult result)
    {
        Audioplayer_Activity.access$3300(this$0, item, result);
    }

    @Override
    public final void onError(String reason, int httpStatus)
    {
        // Only the codes -1 and -3 record the reason. Every other failure is ignored here.
        if ((httpStatus == -3) || (httpStatus == -1))
            this$0.lastError = reason;
    }
}

package com.elsatec.pd;

final class Audioplayer_Activity$17 implements InfoCallback
{
    final Audioplayer_Activity this$0;
    final AudioItem item;

    Audioplayer_Activity$17(Audioplayer_Activity this$0, AudioItem paramAudioItem)
    {
        this.this$0 = this$0;
        item = paramAudioItem;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. The info fields are all filled before
     * showDialog so the dialog reads current values.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo info)
    {
        this$0.removeDialog(3);
        Audioplayer_Activity.access$5300(this$0);
        this$0.infoTitle = item.title;

        // When no info is available, artist, album and genre are cleared so no values from an
        // earlier track are shown.
        if (info != null)
        {
            this$0.infoArtist = info.artist;
            this$0.infoAlbum = info.album;
            this$0.infoGenre = info.genre;
        }
        else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }

        this$0.infoComment = "";
        this$0.infoDescription = item.description;

        Audioplayer_Activity.access$5100(this$0);
        this$0.infoDialogRequested = true;
        Audioplayer_Activity.access$5500(this$0);
        this$0.showDialog(2);
    }
}

package com.elsatec.pd;

final class Audioplayer_Activity$18 implements Runnable
{
    final Audioplayer_Activity this$0;
    final AudioItem item;

    Audioplayer_Activity$18(Audioplayer_Activity this$0, AudioItem paramAudioItem)
    {
        this.this$0 = this$0;
        item = paramAudioItem;
    }

    /**
     * Shows the info dialog using only the item's own title and description, with all other fields
     * blank.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_Activity.access$5300(this$0);
        Audioplayer_Activity.access$5500(this$0);

        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoDescription = item.description;

        Audioplayer_Activity.access$5100(this$0);

        this$0.infoDialogRequested = true;
        this$0.showDialog(2);
    }
}

package com.elsatec.pd;

final class ShowItemInfo implements Runnable
{
    final Audioplayer_Activity activity;
    final AudioItem item;

    ShowItemInfo(Audioplayer_Activity activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Shows the info dialog using only the item's own title and description, with all other fields
     * blank.
     */
    @Override
    public final void run()
    {
        // The earlier dialogs and any running lookup are cleared before the fields are set.
        activity.removeDialog(3);
        Audioplayer_Activity.removeInfoDialog(activity);
        Audioplayer_Activity.endInfoLookup(activity);

        // Only the title and description come from the item. The other fields are blanked so that
        // nothing from an earlier track is shown.
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;

        // The text is built from the fields just set, so this call must follow them.
        Audioplayer_Activity.buildInfoText(activity);

        activity.infoDialogRequested = true;
        activity.showDialog(2);
    }
}

/*
 * Takes the tags loaded for an AudioItem and fills the activity's info fields from them and from
 * the item, then builds the info text, ends the lookup and shows dialog 2.
 */
package com.elsatec.pd;

final class ShowTrackInfoCallback implements InfoCallback
{
    final Audioplayer_Activity activity;
    final AudioItem item;

    ShowTrackInfoCallback(Audioplayer_Activity activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info)
    {
        activity.removeDialog(3);
        Audioplayer_Activity.removeInfoDialog(activity);
        activity.infoTitle = item.title;

        // A null info leaves the three tag fields empty rather than null, and the comment field is
        // cleared in both cases.
        if (info != null)
        {
            activity.infoArtist = info.artist;
            activity.infoAlbum = info.album;
            activity.infoGenre = info.genre;
        }
        else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }

        activity.infoComment = "";
        activity.infoDescription = item.description;

        Audioplayer_Activity.buildInfoText(activity);
        activity.infoDialogRequested = true;
        Audioplayer_Activity.endInfoLookup(activity);
        activity.showDialog(2);
    }
}

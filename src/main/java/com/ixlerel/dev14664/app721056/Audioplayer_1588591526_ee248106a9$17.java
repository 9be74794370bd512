package com.ixlerel.dev14664.app721056;

final class TrackInfoListener implements TrackInfoCallback {
    private final Audioplayer_1588591526_ee248106a9 owner;
    private final AudioItem item;

    TrackInfoListener(Audioplayer_1588591526_ee248106a9 me, AudioItem item) {
        owner = me;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.stopTrackInfoTimeout();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog. Artist, album and year are blanked so that values
        // from an earlier track are not shown.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // All fields are set before updateTrackDialog and showDialog(2), so the dialog shows this
        // item.
        owner.updateTrackDialog();
        owner.showingTrackInfo = true;
        owner.refreshControls();
        owner.showDialog(2);
    }
}

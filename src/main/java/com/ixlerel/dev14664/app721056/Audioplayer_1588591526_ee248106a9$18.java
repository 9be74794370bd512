package com.ixlerel.dev14664.app721056;

/**
 * Fills the same dialog as TrackInfoListener, with artist, album and year empty, using only the
 * item's own title and description.
 */
final class TrackInfoRunnable implements Runnable {
    private final Audioplayer_1588591526_ee248106a9 owner;
    private final AudioItem item;

    TrackInfoRunnable(Audioplayer_1588591526_ee248106a9 instance, AudioItem item) {
        owner = instance;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopTrackInfoTimeout();
        owner.refreshControls();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackDialog();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}

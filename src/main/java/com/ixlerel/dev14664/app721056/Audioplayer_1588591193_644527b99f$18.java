package com.ixlerel.dev14664.app721056;

/**
 * Opens dialog 2 showing only the item's own title and description, with every other track-info
 * field blank.
 */
final class Audioplayer_1588591193_644527b99f$18 implements Runnable {
    final Audioplayer_1588591193_644527b99f owner;
    final AudioItem audioItem;

    Audioplayer_1588591193_644527b99f$18(Audioplayer_1588591193_644527b99f async,
                                         AudioItem audioItem) {
        owner = async;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and stops loading before the fields are reset.
        owner.removeDialog(3);
        Audioplayer_1588591193_644527b99f.cancelTrackInfoLoading(owner);
        Audioplayer_1588591193_644527b99f.refreshControls(owner);

        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        Audioplayer_1588591193_644527b99f.updateTrackInfo(owner);
        owner.trackInfoUpdated = true;
        owner.showDialog(2);
    }
}

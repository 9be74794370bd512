package com.ixlerel.dev14664.app721056;

/**
 * Fills the outer activity's info fields from the item and the reported track info, then swaps
 * dialog 3 for dialog 2.
 */
final class Audioplayer_1588592434_75af604290$17 implements TrackInfoListener {
    final /* synthetic */ Audioplayer_1588592434_75af604290 outer;
    final /* synthetic */ AudioItem item;

    Audioplayer_1588592434_75af604290$17(Audioplayer_1588592434_75af604290 this$0, AudioItem audioItem) {
        this.outer = this$0;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        Audioplayer_1588592434_75af604290.access$4500(this.outer);
        this.outer.infoTitle = this.item.title;
        // A null info blanks artist, album and genre so values from an earlier track are not
        // shown.
        if (info != null) {
            this.outer.infoArtist = info.artist;
            this.outer.infoAlbum = info.album;
            this.outer.infoGenre = info.genre;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        // The comment field is always cleared.
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        Audioplayer_1588592434_75af604290.access$4300(this.outer);
        this.outer.trackInfoDialogShown = true;
        Audioplayer_1588592434_75af604290.access$4700(this.outer);
        // Every info field is set before the dialog is shown.
        this.outer.showDialog(2);
    }
}

package com.ixlerel.dev14664.app721056;

/**
 * Fallback without track info: only the title and description come from the item, and everything
 * else is blanked.
 */
final class Audioplayer_1588592434_75af604290$18 implements Runnable {
    final /* synthetic */ Audioplayer_1588592434_75af604290 outer;
    final /* synthetic */ AudioItem item;

    Audioplayer_1588592434_75af604290$18(Audioplayer_1588592434_75af604290 this$0, AudioItem audioItem) {
        this.outer = this$0;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audioplayer_1588592434_75af604290.access$4500(this.outer);
        // Unlike the listener path, access$4700 runs here before the fields are filled.
        Audioplayer_1588592434_75af604290.access$4700(this.outer);
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        Audioplayer_1588592434_75af604290.access$4300(this.outer);
        this.outer.trackInfoDialogShown = true;
        this.outer.showDialog(2);
    }
}

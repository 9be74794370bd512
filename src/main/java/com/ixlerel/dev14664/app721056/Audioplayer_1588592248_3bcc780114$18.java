package com.ixlerel.dev14664.app721056;

/**
 * Shows the player dialog without track info.
 */
final class Audioplayer_1588592248_3bcc780114$18 implements Runnable {
    Audioplayer_1588592248_3bcc780114$18(Audioplayer_1588592248_3bcc780114 player,
    		AudioItem audioItem) {
        this.this$0 = player;
        this.item = audioItem;
    }

    @Override
    public final void run() {
    	// Same steps as the track info listener, but with every track field empty.
    	this.this$0.removeDialog(3);
    	Audioplayer_1588592248_3bcc780114.access$4500(this.this$0);
    	Audioplayer_1588592248_3bcc780114.access$4700(this.this$0);
		this.this$0.itemTitle = this.item.title;
		this.this$0.trackTitle = "";
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackDetails = "";
		this.this$0.itemDescription = this.item.description;
    	Audioplayer_1588592248_3bcc780114.access$4300(this.this$0);
		// Marked as set even though no track info was found.
		this.this$0.trackInfoSet = true;
    	this.this$0.showDialog(2);
	}

	final Audioplayer_1588592248_3bcc780114 this$0;
	final AudioItem item;

}

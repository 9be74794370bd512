package com.ixlerel.dev14664.app721056;

/**
 * Shows the player dialog with the retrieved track info.
 */
final class Audioplayer_1588592248_3bcc780114$17 implements OnTrackInfoRetrievedListener {
    Audioplayer_1588592248_3bcc780114$17(Audioplayer_1588592248_3bcc780114 player,
    		AudioItem audioItem) {
        this.this$0 = player;
        this.item = audioItem;
    }

	@Override
	public final void onTrackInfoRetrieved(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown, so the two never show together.
		this.this$0.removeDialog(3);
		Audioplayer_1588592248_3bcc780114.access$4500(this.this$0);
		this.this$0.itemTitle = this.item.title;
		// A null track info clears the title, artist and album, so no values from an earlier item
		// remain.
		if (trackInfo != null) {
			this.this$0.trackTitle = trackInfo.title;
			this.this$0.trackArtist = trackInfo.artist;
			this.this$0.trackAlbum = trackInfo.album;
		} else {
			this.this$0.trackTitle = "";
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
		}
		this.this$0.trackDetails = "";
		this.this$0.itemDescription = this.item.description;

		Audioplayer_1588592248_3bcc780114.access$4300(this.this$0);
		// Set before dialog 2 is shown.
		this.this$0.trackInfoSet = true;
		Audioplayer_1588592248_3bcc780114.access$4700(this.this$0);
		this.this$0.showDialog(2);
	}

    final Audioplayer_1588592248_3bcc780114 this$0;
    final AudioItem item;
}

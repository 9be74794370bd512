package com.ixlerel.dev14664.app721056;

final class Audioplayer_1588592009_51b65eb967$17 implements TrackInfoListener {
	final Audioplayer_1588592009_51b65eb967 owner;
	final AudioItem item;

	Audioplayer_1588592009_51b65eb967$17(Audioplayer_1588592009_51b65eb967 activity, AudioItem audioitem) {
		this.owner = activity;
		this.item = audioitem;
	}

	/**
	 * Title and description always come from the item. The other fields come from trackInfo.
	 */
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audioplayer_1588592009_51b65eb967.access$4500(owner);

		// Set the data
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			// A null trackInfo blanks artist, album and year instead of leaving earlier values.
			owner.trackInfoAlbum = owner.trackInfoArtist = 
			owner.trackInfoYear = "";
		}
		// Cleared so shoutcast text from an earlier item is not shown.
		owner.trackInfoShoutcast = "";

		// Description
		owner.trackInfoDescription = item.description;

		Audioplayer_1588592009_51b65eb967.access$4300(owner);

		// Set before showDialog(2) so the dialog sees the flag.
		owner.showingTrackInfo = true;
		Audioplayer_1588592009_51b65eb967.access$4700(owner);
		owner.showDialog(2);

	}
}

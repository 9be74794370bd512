package com.ixlerel.dev14664.app721056;

/**
 * Fills the track info from the item alone. Artist, album, year and shoutcast are blank.
 */
final class Audioplayer_1588592009_51b65eb967$18 implements Runnable {
	final Audioplayer_1588592009_51b65eb967 owner;
	final AudioItem item;

	Audioplayer_1588592009_51b65eb967$18(Audioplayer_1588592009_51b65eb967 activity,
			AudioItem audioitem) {
		owner = activity;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Removes dialog 3 before showing dialog 2, as the listener path does.
		owner.removeDialog(3);
		Audioplayer_1588592009_51b65eb967.access$4500(owner);

		Audioplayer_1588592009_51b65eb967.access$4700(owner);

		owner.trackInfoTitle = item.title;
		owner.trackInfoAlbum = owner.trackInfoArtist = 
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		// Description
		owner.trackInfoDescription = item.description;

		Audioplayer_1588592009_51b65eb967.access$4300(owner);

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}

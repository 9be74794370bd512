package com.ixlerel.dev14664.app721056;

/**
 * Fills the track info fields on the owning activity and shows dialog 2 in place of dialog 3.
 */
final class TrackInfoLoadedListener implements TrackInfoCallback {
	final Audioplayer_1588591762_607c07be9a owner;
	final AudioItem item;

	TrackInfoLoadedListener(Audioplayer_1588591762_607c07be9a audioplayer,
			AudioItem i) {
		owner = audioplayer;
		item = i;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		Audioplayer_1588591762_607c07be9a.access$4500(owner);
		owner.infoTitle = item.title;
		// With no info, the fields are set to empty strings so the dialog never receives null.
		if (info != null) {
			owner.infoArtist = info.artist;
			owner.infoAlbum = info.album;
			owner.infoYear = info.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoComment = "";
		owner.infoLocation = item.location;
		Audioplayer_1588591762_607c07be9a.access$4300(owner);
		owner.trackInfoShown = true;
		Audioplayer_1588591762_607c07be9a.access$4700(owner);
		owner.showDialog(2);
	}
}

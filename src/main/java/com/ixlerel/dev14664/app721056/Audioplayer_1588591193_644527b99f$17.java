package com.ixlerel.dev14664.app721056;

/**
 * Track-info callback for one item that closes dialog 3, stops loading and opens dialog 2.
 */
final class Audioplayer_1588591193_644527b99f$17
		implements
		TrackInfoCallback {
	final Audioplayer_1588591193_644527b99f owner;
	final AudioItem audioItem;

	Audioplayer_1588591193_644527b99f$17(
			Audioplayer_1588591193_644527b99f owner, AudioItem item) {
		this.owner = owner;
		this.audioItem = item;
	}

	@Override
	public final void onTrackInfo(
			final TrackInfo trackInfo) {
		owner.removeDialog(
				3);
		Audioplayer_1588591193_644527b99f.cancelTrackInfoLoading(
				owner);

		owner.trackInfoTitle =
				audioItem.title;
		// A null result still opens the dialog with artist, album and year blank. Title and
		// description always come from the item.
		if (trackInfo != null) {
			owner.trackInfoArtist =
					trackInfo.artist;
			owner.trackInfoAlbum =
					trackInfo.album;
			owner.trackInfoYear =
					trackInfo.year;
		}
		else {
			owner.trackInfoArtist =
					"";
			owner.trackInfoAlbum =
					"";
			owner.trackInfoYear =
					"";
		}
		owner.trackInfoShoutcast =
				"";
		owner.trackInfoDescription =
				audioItem.description;
		Audioplayer_1588591193_644527b99f.updateTrackInfo(
				owner);
		// Set only after updateTrackInfo has filled the fields.
		owner.trackInfoUpdated =
				true;
		Audioplayer_1588591193_644527b99f.refreshControls(
				owner);
		owner.showDialog(
				2);
	}
}

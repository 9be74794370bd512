package com.ixlerel.dev14664.app721056;

final class ShowTrackInfoRunnable implements Runnable {
	final Audioplayer_1588591762_607c07be9a owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Audioplayer_1588591762_607c07be9a activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audioplayer_1588591762_607c07be9a.access$4500(owner);
		Audioplayer_1588591762_607c07be9a.access$4700(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoComment = "";
		owner.infoLocation = item.location;
		Audioplayer_1588591762_607c07be9a.access$4300(owner);
		owner.trackInfoShown = true;
		owner.showDialog(2);
	}
}

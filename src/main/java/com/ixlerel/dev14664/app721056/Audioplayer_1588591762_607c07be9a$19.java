package com.ixlerel.dev14664.app721056;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1588591762_607c07be9a owner;

	ShowTrackInfoErrorRunnable(Audioplayer_1588591762_607c07be9a activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}

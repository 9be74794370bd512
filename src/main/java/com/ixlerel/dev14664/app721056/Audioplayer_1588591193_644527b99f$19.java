package com.ixlerel.dev14664.app721056;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast, leaving the track-info fields unchanged.
 */
final class Audioplayer_1588591193_644527b99f$19
		implements
		Runnable {
	final Audioplayer_1588591193_644527b99f owner;

	Audioplayer_1588591193_644527b99f$19(
			Audioplayer_1588591193_644527b99f async) {
		this.owner = async;
	}

	@Override
	public final void run() {
		owner.removeDialog(
				3);
		Toast.makeText(
				owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}

package com.ixlerel.dev14664.app721056;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a long toast.
 */
final class Audioplayer_1588592009_51b65eb967$19 implements Runnable {
	final Audioplayer_1588592009_51b65eb967 owner;

	Audioplayer_1588592009_51b65eb967$19(Audioplayer_1588592009_51b65eb967 activity) {
		this.owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

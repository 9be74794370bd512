package com.ixlerel.dev14664.app721056;

import android.widget.Toast;

/**
 * Reports that the track info could not be obtained.
 */
final class Audioplayer_1588592248_3bcc780114$19 implements Runnable {
	
    Audioplayer_1588592248_3bcc780114$19(Audioplayer_1588592248_3bcc780114 player) {
        this.this$0 = player;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast; the player serves as the toast's context.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audioplayer_1588592248_3bcc780114 this$0;
}

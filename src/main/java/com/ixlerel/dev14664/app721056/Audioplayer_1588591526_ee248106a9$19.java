package com.ixlerel.dev14664.app721056;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    private final Audioplayer_1588591526_ee248106a9 owner;

    TrackInfoErrorRunnable(Audioplayer_1588591526_ee248106a9 instance) {
        owner = instance;
    }

    @Override
    public final void run() {
        // Only closes dialog 3 and shows a long toast. The track fields and dialog 2 are left
        // untouched.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

package com.ixlerel.dev14664.app721056;

import android.widget.Toast;

/**
 * On failure, closes dialog 3 and shows a message instead of the info dialog.
 */
final class Audioplayer_1588592434_75af604290$19 implements Runnable {
    final /* synthetic */ Audioplayer_1588592434_75af604290 outer;

    Audioplayer_1588592434_75af604290$19(Audioplayer_1588592434_75af604290 this$0) {
        this.outer = this$0;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}

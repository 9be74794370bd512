package com.ixlerel.dev14664.app721056;

/**
 * Passes Shoutcast info, together with the item captured at creation, on to the outer activity.
 */
final class Audioplayer_1588592434_75af604290$16 implements ShoutcastInfoReader.Listener {
    final /* synthetic */ Audioplayer_1588592434_75af604290 outer;
    final /* synthetic */ AudioItem item;

    Audioplayer_1588592434_75af604290$16(Audioplayer_1588592434_75af604290 this$0, AudioItem audioItem) {
        this.outer = this$0;
        this.item = audioItem;
    }

    @Override
    public final void onInfo(ShoutcastInfo info) {
        Audioplayer_1588592434_75af604290.access$2900(this.outer, this.item, info);
    }

    @Override
    public final void onError(String err, int retries) {
        // Only retry values -3 and -1 keep the message; any other count is ignored.
        if (retries == -3 || retries == -1) {
            this.outer.shoutcastError = err;
        }
    }
}

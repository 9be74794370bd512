package com.ixlerel.dev14664.app721056;

/**
 *  Listener for the audio track info of an item.
 */
final class Audioplayer_1588592248_3bcc780114$16 implements AudioTrackInfoRetriever.OnAudioTrackInfoObtainedListener {
    /**
     * Keeps the player and the item so the callback can hand the result back for this item.
     */
    Audioplayer_1588592248_3bcc780114$16(Audioplayer_1588592248_3bcc780114 player,
    		AudioItem audioItem) {
        this.this$0 = player;
        this.item = audioItem;
    }

    @Override
    public final void onAudioTrackInfoObtained(final AudioTrackInfo audioTrackInfo) {
    	Audioplayer_1588592248_3bcc780114.access$2900(
    			this.this$0, this.item, audioTrackInfo);
	}

    @Override
    public final void onError(String errorMsg, int errortCode) {
		// Only codes -3 and -1 record the message on the player; any other code is ignored.
		if (errortCode == -3 ||
			errortCode == -1) {
			this.this$0.trackInfoError = errorMsg;
		}
	}

	final Audioplayer_1588592248_3bcc780114 this$0;
	final AudioItem item;
}

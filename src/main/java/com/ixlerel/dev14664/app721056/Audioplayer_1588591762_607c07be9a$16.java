package com.ixlerel.dev14664.app721056;

/**
 * Forwards metadata for one AudioItem back to the owning activity.
 */
final class MetadataTaskListener implements PlaylistMetadataTask.Listener {
	final Audioplayer_1588591762_607c07be9a owner;
	final AudioItem item;

	MetadataTaskListener(Audioplayer_1588591762_607c07be9a activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(ShoutcastInfo info) {
		Audioplayer_1588591762_607c07be9a.access$2900(owner, item, info);
	}

	@Override
	public final void onStatus(String message, int result) {
		// Only results -3 and -1 keep the message; all other results are ignored.
		switch (result) {
			case -3:
			case -1: {
				owner.lastMetadataMessage = message;
				break;
			}
		}
	}
}

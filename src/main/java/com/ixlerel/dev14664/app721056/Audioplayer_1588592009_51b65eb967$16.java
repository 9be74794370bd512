package com.ixlerel.dev14664.app721056;

final class Audioplayer_1588592009_51b65eb967$16 implements ShoutcastInfoFetcher.Callback {
	final Audioplayer_1588592009_51b65eb967 owner;
	final AudioItem item;

	Audioplayer_1588592009_51b65eb967$16(Audioplayer_1588592009_51b65eb967 activity,
											 AudioItem audioitem) {
		this.owner = activity;
		this.item = audioitem;
	}

	/**
	 * Passes the item and fetched info back to the owner.
	 */
	@Override
	public final void onSuccess(ShoutcastInfo info) {
		// Everything went fine
		Audioplayer_1588592009_51b65eb967.access$2900(owner, item, info);
	}

	/**
	 * Only codes -3 and -1 store the message on the owner. Other codes are ignored.
	 */
	@Override
	public final void onError(String message, int code) {
		if (code == -3 || code == -1)
			owner.lastErrorHtml = message;
	}
}

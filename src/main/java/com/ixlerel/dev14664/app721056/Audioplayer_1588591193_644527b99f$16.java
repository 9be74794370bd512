package com.ixlerel.dev14664.app721056;

/**
 * Shoutcast info listener bound to one audio item; results are forwarded to the owning player.
 */
final class Audioplayer_1588591193_644527b99f$16
		implements
		ShoutcastInfoTask.TaskListener {
	final Audioplayer_1588591193_644527b99f owner;
	final AudioItem audioItem;

	Audioplayer_1588591193_644527b99f$16(
			Audioplayer_1588591193_644527b99f owner, AudioItem item) {
		this.owner = owner;
		this.audioItem = item;
	}

	@Override
	public final void onInfo(
			final ShoutcastInfo shoutcastInfo) {
		Audioplayer_1588591193_644527b99f.onShoutcastInfo(
				owner,
				audioItem,
				shoutcastInfo);
	}

	@Override
	public final void onError(String s, int n) {
		// Only codes -3 and -1 keep the returned text in lastBadHtml; other errors are dropped.
		if (n == -3 || n == -1) {
			owner.lastBadHtml = s;
		}
	}
}

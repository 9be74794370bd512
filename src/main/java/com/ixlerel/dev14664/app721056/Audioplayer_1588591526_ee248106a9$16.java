package com.ixlerel.dev14664.app721056;

final class MetadataListener implements PlaylistMetadataTask.TaskListener {
    private final Audioplayer_1588591526_ee248106a9 owner;
    private final AudioItem item;

    MetadataListener(Audioplayer_1588591526_ee248106a9 instance, AudioItem item) {
        owner = instance;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        owner.showShoutcastInfo(item, info);
    }

    @Override
    public final void onError(String html, int playlistErrorCode) {
        // Only error codes -3 and -1 keep the returned html in the owner's lastBadHtml. Any other
        // code is ignored.
        if (playlistErrorCode == -3 || playlistErrorCode == -1) {
            owner.lastBadHtml = html;
        }
    }
}

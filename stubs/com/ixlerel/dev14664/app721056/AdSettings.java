// Stand-in for the ad service's settings: only the placement the screens name.
package com.ixlerel.dev14664.app721056;

public final class AdSettings {
    private AdSettings() {
    }

    public enum AdPlacement {
        contentPlacement
    }
}

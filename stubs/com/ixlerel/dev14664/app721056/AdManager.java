// Stand-in for the ad service, which is not part of this build: it loads no ad and leaves the
// ad container empty and hidden.
package com.ixlerel.dev14664.app721056;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    public static void loadAd(Activity activity, LinearLayout container, AdSettings.AdPlacement placement) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    public static void refreshAds() {
    }
}

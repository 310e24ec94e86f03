package com.jalsaro.dzikirpagipetangoffline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service (not rebuilt here): it shows no ad. The banner's layout is hidden,
 * so the screen lays out as it does when no ad has loaded.
 */
public final class AdLoader {
    private static LinearLayout bannerLayout;

    private AdLoader() {
    }

    public static void loadBanner(Activity activity, LinearLayout layout) {
        bannerLayout = layout;
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Asks for a new banner in the last layout; with no ad service it stays hidden.
     */
    public static void refresh() {
        if (bannerLayout != null) {
            bannerLayout.setVisibility(View.GONE);
        }
    }
}

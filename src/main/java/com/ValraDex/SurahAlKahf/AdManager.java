/*
 * Collapses whatever ad area a screen passes in and runs an interstitial's follow-up straight
 * away, so the screens' ad calls leave nothing else behind.
 */
package com.ValraDex.SurahAlKahf;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: this build has no ad network. loadAd shows no ad and hides the ad
 * area, refresh does nothing further, and an interstitial is never shown: its follow-up runs at
 * once.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout, AdConfig.Placement... placement) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }

    public static void showInterstitial(Activity activity, Runnable afterAd) {
        // The follow-up runs on the calling thread before this method returns, so callers cannot
        // rely on it happening later.
        afterAd.run();
    }
}

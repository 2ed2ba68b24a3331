/*
 * Holds the enum of ad placements that screens pass to AdManager.loadAd.
 */
package com.ValraDex.SurahAlKahf;

/**
 * Ad placements named by the screens. Part of the ad service stand-in (see AdManager).
 */
public final class AdConfig {
    public enum Placement { CONTENT }

    private AdConfig() {
    }
}

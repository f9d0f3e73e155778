package com.mivorio.dev628657.app703649;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no banner and no network; the ad layout stays empty.
 */
public final class AdManager {

    private static final AdManager INSTANCE = new AdManager();

    public static AdManager getInstance() {
        return INSTANCE;
    }

    public static void setupBanner(Activity activity, LinearLayout layout) {
    }

    public static void onActivityRestart() {
    }

    public static void notifyAdFinished() {
    }
}

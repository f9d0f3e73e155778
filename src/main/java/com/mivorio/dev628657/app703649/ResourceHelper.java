package com.mivorio.dev628657.app703649;

import android.content.Context;

/**
 * The app's own colour and name.
 */
final class ResourceHelper {

    private ResourceHelper() {
    }

    /**
     * The theme's accent colour.
     */
    static int getAccentColor(Context context) {
        return ThemeUtils.getThemeColor(context, android.R.attr.colorAccent);
    }

    /**
     * The app's name; the share text names it when no track is playing.
     *
     * @param accentColor the screen's accent colour, which plain text does not show
     */
    static String getAppName(Context context, int accentColor) {
        return context.getString(R.string.app_name);
    }
}

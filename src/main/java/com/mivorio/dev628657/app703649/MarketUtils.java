package com.mivorio.dev628657.app703649;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens store links. This build is for the Play store only: there is no Amazon or alternate store.
 */
final class MarketUtils {

    private MarketUtils() {
    }

    static boolean isAmazon() {
        return false;
    }

    /**
     * The package id after "id=" in a store sub-link, or "" when it has none.
     */
    static String amazonId(String link) {
        int start = link.indexOf("id=");
        return start < 0 ? "" : link.substring(start + 3);
    }

    static boolean hasAlternateStore() {
        return false;
    }

    static String findLink(Context context, String link) {
        return null;
    }

    /**
     * Opens the store app's uri, or the web uri when no store app handles it.
     */
    static void openLink(Context context, String uri, String fallbackWebUri) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackWebUri)));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }
}

package com.mivorio.dev628657.app703649;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

/**
 * The network state and the audio cache settings.
 */
final class NetworkUtils {

    private NetworkUtils() {
    }

    static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) MivorioApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * Whether downloaded files are kept once played; when not, every cached entry is reset.
     */
    static boolean shouldKeepCache() {
        return PreferenceManager.getDefaultSharedPreferences(MivorioApplication.getAppContext())
                .getBoolean("KeepCachedAudio", true);
    }

    /**
     * Whether queued entries are downloaded.
     */
    static boolean shouldAutoCache() {
        return PreferenceManager.getDefaultSharedPreferences(MivorioApplication.getAppContext())
                .getBoolean("AutoCacheAudio", false);
    }
}

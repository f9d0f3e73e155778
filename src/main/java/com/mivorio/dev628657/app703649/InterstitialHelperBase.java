/*
 * Base for interstitial ad helpers that holds back a caller's action until the ad is done. show
 * stores the action, which then runs at once or later through finishAndNotify or dismissAndNotify,
 * and each of these paths ends in AdManager.notifyAdFinished. Subclasses supply the ad state and
 * the display itself. A static receiver, registered at most once, records the current AudioItem
 * from a Paused playback broadcast while awaitingItem is set.
 */
package com.mivorio.dev628657.app703649;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    boolean enabled = true;

    protected abstract boolean isReady();

    protected abstract int getState();

    protected abstract boolean canShow(Activity activity);

    protected abstract boolean doShow(Activity activity);

    protected void onActivityStopped(Activity activity) {

    }

    private Runnable pendingAction;

    static AudioItem currentItem;
    static boolean awaitingItem;

    static Context appContext;

    /**
     * The action runs at most once, because runPendingAction clears it after running. When the
     * state is IDLE, no ad is loaded: it runs at once and nothing is shown.
     */
    public final boolean show(Activity activity, Runnable action) {
        // Replaces any action still pending from an earlier call, which then never runs.
        pendingAction = action;
        if (getState() == AdState.IDLE) {
            runPendingAction();
            AdManager.notifyAdFinished();
            return false;
        }
        boolean showing = doShow(activity);
        // If doShow fails, or the state is already OPENED afterwards, the action runs now;
        // otherwise it waits for a subclass to call finishAndNotify or dismissAndNotify.
        if (!showing || getState() == AdState.OPENED) {
            runPendingAction();
            AdManager.notifyAdFinished();
        }
        return showing;
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    static boolean visible;

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null
                    && "com.mivorio.dev628657.app703649.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String stateString = intent.getStringExtra("com.mivorio.dev628657.app703649.extra.STATE");
                // STATE must name a PlaybackState constant; valueOf throws for a missing or
                // unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Paused:
                        // Only the first Paused broadcast after awaitingItem is set is captured;
                        // later ones leave currentItem unchanged until the flag is set again.
                        if (awaitingItem) {
                            currentItem = intent.getParcelableExtra("com.mivorio.dev628657.app703649.extra.CURRENT_ITEM");
                            awaitingItem = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private static AudioServiceReceiver audioReceiver;

    static void registerAudioReceiver(Context context) {
        // Later calls do nothing until unregisterAudioReceiver clears the field.
        if (audioReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev628657.app703649.broadcast.STATE_CHANGED");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, audioIntentFilter);
        }
    }

    static void unregisterAudioReceiver(Context context) {
        if (audioReceiver != null) {
            try {
                // Unregistering from a context the receiver was not registered on throws
                // IllegalArgumentException; it is logged and the field is still cleared, so a
                // later register starts over.
                context.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            audioReceiver = null;
        }
    }

    protected final void finishAndNotify() {
        // Runs the action only from LOADED or SHOWING, whereas dismissAndNotify accepts only
        // SHOWING; both notify AdManager in any state.
        if (getState() == AdState.LOADED || getState() == AdState.SHOWING) {
            runPendingAction();
        }
        AdManager.notifyAdFinished();
    }

    protected final void dismissAndNotify() {
        if (getState() == AdState.SHOWING) {
            runPendingAction();
        }
        AdManager.notifyAdFinished();
    }
}

package com.mivorio.dev628657.app703649;

/**
 * Stand-in for the ad service's interstitial states.
 */
public final class AdState {
    public static final int IDLE = 0;
    public static final int LOADED = 1;
    public static final int SHOWING = 2;
    public static final int OPENED = 3;
}

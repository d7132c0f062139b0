package com.sylarix.lib;

/**
 * The loading overlay shown while the game comes back to the foreground.
 */
public class LoadingView {

    // Read by the overlay the next time it would show: that time it stays hidden.
    private static volatile boolean mSkipNextOverlayShowing = false;

    public static void skipNextOverlayShowing() {
        mSkipNextOverlayShowing = true;
    }
}

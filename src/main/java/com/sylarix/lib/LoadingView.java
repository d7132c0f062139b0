package com.sylarix.lib;

/**
 * Marks that the loading overlay should not show the next time the game comes back to the
 * foreground. This build has no overlay, so nothing reads the mark.
 */
public class LoadingView {

    private static volatile boolean mSkipNextOverlayShowing = false;

    public static void skipNextOverlayShowing() {
        mSkipNextOverlayShowing = true;
    }
}

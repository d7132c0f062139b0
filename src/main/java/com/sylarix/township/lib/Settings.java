package com.sylarix.township.lib;

import com.sylarix.lib.Sylarix;

/**
 * The game's settings that the Java side reads: the store prices for purchase tracking, and the
 * player's privacy state that the engine keeps in the app's preferences.
 */
public class Settings {
    public static final Iap iap = new Iap();

    /**
     * True once the player's city has been deleted at their request; the video ad SDKs are then
     * not started.
     */
    public static boolean isCityDeleted() {
        return Sylarix.getSharedPreferencesBool("CityDeleted", false);
    }

    /**
     * True once the player has accepted the privacy policy; not accepted while nothing is stored.
     */
    public static boolean isPolicyAccepted() {
        return Sylarix.getSharedPreferencesBool("PolicyAccepted", false);
    }
}

/*
 * Stand-in for androidx.multidex.MultiDex (an Android library the registries do not serve): on
 * Android 5 and later the runtime loads every dex file of the app itself, so there is nothing to install.
 */
package androidx.multidex;

import android.content.Context;

public final class MultiDex {
    public static void install(Context context) {
    }
}

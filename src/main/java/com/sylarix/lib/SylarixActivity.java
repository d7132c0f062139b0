package com.sylarix.lib;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the game activity. Once created it is the activity that Sylarix.getActivity() returns.
 */
public class SylarixActivity extends Activity {

    // Kept by the game activity: true while it is in the foreground.
    public boolean isVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Sylarix.setActivity(this);
    }
}

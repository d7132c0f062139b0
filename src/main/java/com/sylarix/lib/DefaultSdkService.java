/*
 * Lets a concrete ad service override only what it needs, by giving empty bodies for the
 * lifecycle, request and display calls of ISylarixAd. handleActivityResult and onBackPressed also
 * return false. log forwards a message to the listener stored by setListener, together with this
 * service's name().
 */
package com.sylarix.lib;

import android.app.Activity;
import android.content.Intent;

/**
 * Gives no-op defaults for ISylarixAd. initialized and hasVideo report false until a subclass
 * overrides them.
 */
public abstract class DefaultSdkService implements ISylarixAd
{
    @Override
    public boolean initialized() {
        return false;
    }

    @Override
    public void requestVideo(String placement) {

    }

    @Override
    public boolean hasVideo(String placement) { return false; }

    @Override
    public void display(String placement) {

    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data){ return false; }

    @Override
    public void onCreate(Activity activity) {

    }

    @Override
    public void onResume(Activity activity) {

    }

    @Override
    public void onPause(Activity activity) {

    }

    @Override
    public void onStart(Activity activity) {

    }

    @Override
    public void onStop(Activity activity) {

    }

    @Override
    public void onDestroy(Activity activity) {

    }

    @Override
    public void log(String message) {
        // With no listener set, the message is dropped.
        if (null != mListener) {
            mListener.log(message, this.name());
        }
    }

    @Override
    public void setListener(ISylarixAdListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onBackPressed() { return false; }


    protected ISylarixAdListener mListener;
    private Activity mActivity = null;
}

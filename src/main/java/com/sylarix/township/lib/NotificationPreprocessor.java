package com.sylarix.township.lib;

import com.sylarix.lib.NotificationReceiver;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Accepts every notification unchanged. No category has action buttons in this build, so
 * getActions returns null, which NotificationReceiver reads as no buttons.
 */
public class NotificationPreprocessor implements NotificationReceiver.NotificationPreprocessor {

    @Override
    public ArrayList<NotificationReceiver.ActionParams> getActions(String category) {
        return null;
    }

    @Override
    public boolean processNotification(JSONObject data) {
        return true;
    }
}

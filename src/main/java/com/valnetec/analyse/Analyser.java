/*
 * Declares what an analyser receives: activity resume and pause, plus plain, immediate, page-view
 * and timed events, each optionally with a label and parameters. Implementations supply every
 * method except recordEvent, whose default forwards to trackEvent.
 */
package com.valnetec.analyse;

import android.app.Activity;

import java.util.Map;

public interface Analyser {
    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void trackEvent(String eventID, boolean important);

    void trackEventWithLabel(String eventID, String label, boolean important);

    void trackEventWithParams(String eventID, String label, Map<String, Object> params, boolean important);

    void trackImmediate(String eventID, boolean important);

    void trackImmediateWithLabel(String eventID, String label, boolean important);

    void trackImmediateWithParams(String eventID, String label, Map<String, Object> params, boolean important);

    void trackPageView(String pageName);

    void trackEventWithDuration(String eventID, long duration, boolean important);

    void trackEventWithDurationAndLabel(String eventID, String label, long duration, boolean important);

    void trackEventWithDurationAndParams(String eventID, String label, Map<String, Object> params, long duration,
            boolean important);

    /**
     * Records an event of the SDK itself (login, logout); it is tracked like any other event.
     */
    default void recordEvent(String eventID, boolean important) {
        // Overriding trackEvent therefore also changes how the SDK's own events are recorded.
        trackEvent(eventID, important);
    }
}

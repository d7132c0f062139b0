/*
 * Turns each tracking call into an AnalyseEvent and passes it to EventDispatcher.dispatch, unless
 * AnalyseConfig reports analysis as disabled, in which case the call only logs and returns. The
 * variants differ only in which AnalyseEvent constructor they use (id alone, id with label, or id
 * with label and params) and in one field set afterwards: immediate, pageView or duration. The
 * activity resume and pause callbacks only write a log line and create no events.
 */
package com.valnetec.analyse;

import android.app.Activity;

import java.util.Map;

public class AnalyticsAgent implements Analyser
{
    /**
     * Lifecycle hooks record nothing; they only log, whatever the enabled state.
     */
    @Override
    public void onActivityResumed(Activity activity)
    {
        AnalyseLog.info("Activity onResume");
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        AnalyseLog.info("Activity onPause");
    }

    @Override
    public void trackEvent(String eventID, boolean important)
    {
        // The enabled check runs on every call, so a change in AnalyseConfig applies to the very
        // next event.
        if (!isEnabled())
        {
            return;
        }

        AnalyseEvent event = new AnalyseEvent(eventID, important);

        EventDispatcher.dispatch(event);
    }

    @Override
    public void trackEventWithLabel(String eventID, String label, boolean important)
    {
        if (!isEnabled())
        {
            return;
        }

        AnalyseEvent event = new AnalyseEvent(eventID, label, important);

        EventDispatcher.dispatch(event);
    }

    @Override
    public void trackEventWithParams(String eventID, String label, Map<String, Object> params,
            boolean important)
    {
        if (!isEnabled())
        {
            return;
        }

        AnalyseEvent event = new AnalyseEvent(eventID, label, params, important);

        EventDispatcher.dispatch(event);
    }

    @Override
    public void trackImmediate(String eventID, boolean important)
    {
        if (!isEnabled())
        {
            return;
        }

        AnalyseEvent event = new AnalyseEvent(eventID, important);
        // The flag is set on the same object before dispatch, so the dispatcher sees it.
        event.immediate = true;

        EventDispatcher.dispatch(event);
    }

    @Override
    public void trackImmediateWithLabel(String eventID, String label, boolean important)
    {
        if (!isEnabled())
        {
            return;
        }

        AnalyseEvent event = new AnalyseEvent(eventID, label, important);
        event.immediate = true;

        EventDispatcher.dispatch(event);
    }

    @Override
    public void trackImmediateWithParams(String eventID, String label, Map<String, Object> params,
            boolean important)
    {
        if (!isEnabled())
        {
            return;
        }

        AnalyseEvent event = new AnalyseEvent(eventID, label, params, important);
        event.immediate = true;

        EventDispatcher.dispatch(event);
    }

    @Override
    public void trackPageView(String pageName)
    {
        if (!isEnabled())
        {
            return;
        }

        AnalyseEvent event = new AnalyseEvent(pageName, false);
        // Page views put the page name in the event id slot and are never marked important.
        event.pageView = true;

        EventDispatcher.dispatch(event);
    }

    @Override
    public void trackEventWithDuration(String eventID, long duration, boolean important)
    {
        if (!isEnabled())
        {
            return;
        }

        AnalyseEvent event = new AnalyseEvent(eventID, important);
        // The duration is passed through unchecked, so zero or negative values reach the event as
        // given.
        event.duration = duration;

        EventDispatcher.dispatch(event);
    }

    @Override
    public void trackEventWithDurationAndLabel(String eventID, String label, long duration,
            boolean important)
    {
        if (!isEnabled())
        {
            return;
        }

        AnalyseEvent event = new AnalyseEvent(eventID, label, important);
        event.duration = duration;

        EventDispatcher.dispatch(event);
    }

    @Override
    public void trackEventWithDurationAndParams(String eventID, String label,
            Map<String, Object> params, long duration, boolean important)
    {
        if (!isEnabled())
        {
            return;
        }

        AnalyseEvent event = new AnalyseEvent(eventID, label, params, important);
        event.duration = duration;

        EventDispatcher.dispatch(event);
    }

    /**
     * Reads the switch fresh each time, so a disabled agent writes one log line per blocked
     * tracking attempt.
     */
    private boolean isEnabled()
    {
        boolean disabled = AnalyseConfig.isAnalyseDisabled();

        if (disabled)
        {
            AnalyseLog.info("App analyse disabled");
        }

        return !disabled;
    }

}

package com.valnetec.analyse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One tracked occurrence, with its timestamp in Unix seconds. isStart and isEnd mark the ends of a
 * timed interval. EventDispatcher pairs them by eventId and sets duration on the start event.
 */
public class Event {
    /**
     * Shared by every event in the process. It is set from the clock on the first toJson call and
     * reused until the process ends.
     */
    private static String sessionId = null;

    public String    eventId = "";
    public String    eventLabel = "";
    public long     timestamp = 0;
    public Map<String, Object>   params = null;
    public boolean  isHighLevel = false;
    public String   networkType = "";
    // 是否是事件统计区间的开始
    public boolean isStart = false;
    // 是否是事件统计区间的结束
    public boolean isEnd = false;
    // 事件统计区间中的耗时
    public long duration = 0;

    public JSONObject userData = null;

    Event(String eventId, String eventLabel, Map<String, Object> params, JSONObject userData, boolean isHighLevel) {
        this.eventId = eventId;
        this.eventLabel = eventLabel;
        this.params = params;
        this.timestamp = System.currentTimeMillis()/1000;   // UNIX timestamp in seconds
        this.networkType = NetworkUtils.getNetworkState();
        this.isHighLevel = isHighLevel;
        this.userData = userData;
    }

    /**
     * Only the event id is URL-encoded; the label and network type are stored as given. Numbers
     * are sent as strings. "p" is omitted when params is null or empty, and "u" when userData is
     * null.
     */
    public JSONObject toJson() throws JSONException, UnsupportedEncodingException {
        JSONObject json = new JSONObject();
        json.put("e", URLEncoder.encode(eventId, "UTF-8"));
        json.put("lb", eventLabel);
        json.put("t", String.valueOf(timestamp));
        json.put("n", networkType);
        // 记录统计区间的持续时间
        json.put("d", String.valueOf(duration));
        if (sessionId == null) {
            sessionId = String.valueOf(System.currentTimeMillis()/1000);
        }
        json.put("s", sessionId);
        if (params != null && !params.isEmpty()) {
            json.put("p", DataUtils.mapToJson(params));
        }
        if (userData != null) {
            json.put("u", userData);
        }
        return json;
    }

    boolean isValid() {
        return true;
    }
}

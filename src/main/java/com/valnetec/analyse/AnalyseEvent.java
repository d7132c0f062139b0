package com.valnetec.analyse;

import com.valnetec.CCAnalyse;
import com.valnetec.analyse.game.CCAccount;

import java.util.Map;

import org.json.JSONObject;

/**
 * An event tracked by an analyser. It carries the info of the account logged in when it was made.
 */
public class AnalyseEvent extends Event {
    public boolean immediate = false;
    public boolean pageView = false;

    public AnalyseEvent(String eventId, boolean important) {
        this(eventId, "", null, important);
    }

    public AnalyseEvent(String eventId, String label, boolean important) {
        this(eventId, label, null, important);
    }

    public AnalyseEvent(String eventId, String label, Map<String, Object> params, boolean important) {
        super(eventId, label, params, accountInfo(), important);
    }

    private static JSONObject accountInfo() {
        CCAccount account = CCAnalyse.getAccount();
        return account == null ? null : account.getAccountInfo();
    }
}

// Stand-in for Baidu's com.baidu.mobads.action.BaiduAction (Baidu OCPC conversion SDK, not on Maven
// Central). Nothing is sent to Baidu. It keeps what it is told, through the SDK's own helpers in
// baidu.action: the OAID and the privacy status in KeyValueStore, and each logged action in
// KeyValueStore's list of actions not yet uploaded; it logs through ActionLog. Once privacy is
// agreed and no OAID was given, it asks OaidHelper (MSA) for one. Until init gives it a context,
// what it is told waits in memory and is written at init.
package com.baidu.mobads.action;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import baidu.action.ActionConfig;
import baidu.action.ActionLog;
import baidu.action.KeyValueStore;
import baidu.action.OaidHelper;

public final class BaiduAction {

    public static final int PRIVACY_STATUS_AGREE = 1;

    /** KeyValueStore key of the actions logged and not yet uploaded (a JSON array). */
    public static final String KEY_ACTIONS = "not_upload_actions";

    private static Context context;
    private static String pendingOaid;
    private static Integer pendingPrivacyStatus;
    private static final List<JSONObject> pendingActions = new ArrayList<>();

    private BaiduAction() {
    }

    public static synchronized void init(Context cxt, long userActionSetId, String appSecretKey) {
        context = cxt.getApplicationContext() != null ? cxt.getApplicationContext() : cxt;
        ActionConfig.setCertName(context.getPackageName());
        if (KeyValueStore.getAppFirstInitTime(context) == 0L) {
            KeyValueStore.setAppFirstInitTime(context, System.currentTimeMillis());
        }
        // appSecretKey is ignored and userActionSetId only logged; the SDK reports conversions
        // with them.
        ActionLog.logInfo("init: userActionSetId " + userActionSetId);
        if (pendingOaid != null) {
            setOaid(pendingOaid);
        }
        if (pendingPrivacyStatus != null) {
            setPrivacyStatus(pendingPrivacyStatus);
        }
        for (JSONObject action : pendingActions) {
            storeAction(action);
        }
        pendingOaid = null;
        pendingPrivacyStatus = null;
        pendingActions.clear();
    }

    public static synchronized void setOaid(String oaid) {
        ActionLog.logDebug("setOaid: " + oaid);
        if (context == null) {
            pendingOaid = oaid;
            return;
        }
        KeyValueStore.setOaid(context, oaid);
    }

    public static synchronized void setPrivacyStatus(int status) {
        ActionLog.logDebug("setPrivacyStatus: " + status);
        if (context == null) {
            pendingPrivacyStatus = status;
            return;
        }
        KeyValueStore.setPrivacyStatus(context, status);
        if (status == PRIVACY_STATUS_AGREE && TextUtils.isEmpty(KeyValueStore.getOaid(context))) {
            final Context cxt = context;
            new OaidHelper(oaid -> {
                if (!TextUtils.isEmpty(oaid)) {
                    KeyValueStore.setOaid(cxt, oaid);
                }
            }).fetchOaid(cxt);
        }
    }

    public static synchronized void logAction(String actionType) {
        if (TextUtils.isEmpty(actionType)) {
            ActionLog.logError("logAction: empty action type");
            return;
        }
        JSONObject action = new JSONObject();
        try {
            action.put("actionType", actionType);
            action.put("actionTime", System.currentTimeMillis());
        } catch (JSONException e) {
            ActionLog.logError("logAction: " + e.getMessage());
            return;
        }
        ActionLog.logInfo("logAction: " + actionType);
        if (context == null) {
            pendingActions.add(action);
            return;
        }
        storeAction(action);
    }

    private static void storeAction(JSONObject action) {
        JSONArray actions;
        try {
            String stored = KeyValueStore.getString(context, KEY_ACTIONS);
            actions = TextUtils.isEmpty(stored) ? new JSONArray() : new JSONArray(stored);
        } catch (JSONException e) {
            actions = new JSONArray();
        }
        // No upload ever removes entries here, so the array only grows.
        actions.put(action);
        KeyValueStore.putString(context, KEY_ACTIONS, actions.toString());
    }
}

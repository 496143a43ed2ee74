/*
 * Base class for analytics agents. The constructor takes the app-info and game-time services from
 * the service map, and keeps the shared event storage and this agent's configuration. configure
 * hands over to the subclass's agentConfigure. An agent starts in stored-events mode;
 * endStoredMode leaves that mode and replays the events queued under getName() through the
 * four-argument logEvent.
 */
package com.privotec.ttplugins.analytics;

import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Pair;

import com.privotec.ttplugins.ttpcore.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.TTPGameTimeManager;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;

import org.json.JSONObject;

public abstract class TTPAnalyticsAgent {
    protected final TTPAppInfo mAppInfo;
    protected final TTPGameTimeManager mGameTimeManager;
    protected final EventStorage mEventStorage;
    protected final JSONObject mAgentConfiguration;
    protected String mKey;
    /**
     * Starts true and is only ever set to false, by endStoredMode. It is volatile so that a reader
     * on another thread sees the change.
     */
    private volatile boolean mStoredEventsMode = true;

    public TTPAnalyticsAgent(TTPServiceManager.ServiceMap serviceMap, EventStorage eventStorage,
                             @NonNull JSONObject agentConfiguration, @NonNull JSONObject internalConfiguration) {
        mAppInfo = serviceMap.getService(TTPAppInfo.class);
        mGameTimeManager = serviceMap.getService(TTPGameTimeManager.class);
        mEventStorage = eventStorage;
        mAgentConfiguration = agentConfiguration;
    }

    public boolean configure() {
        return agentConfigure();
    }

    protected boolean getKeyFromConfig() {
        // A missing key and an empty one both leave mKey empty, so both fail with the error below.
        mKey = mAgentConfiguration.optString("key", "");
        if (mKey.isEmpty()) {
            Log.e(getName(), "no key in the agent configuration");
            return false;
        }
        return true;
    }

    protected boolean isStoredEventsMode() {
        return mStoredEventsMode;
    }

    /**
     * Leaves stored-events mode and sends the events queued for this agent, in order.
     */
    protected void endStoredMode() {
        // Cleared before the replay so that any isStoredEventsMode check made during the logEvent
        // calls below already sees the mode as ended.
        mStoredEventsMode = false;
        // takeEvents removes the list, so a second call replays nothing. Events are found only if
        // they were stored under the same name that getName() returns.
        for (Pair<String, JSONObject> event : mEventStorage.takeEvents(getName())) {
            // Each queued event is replayed untimed and without the session flag, with the params
            // exactly as they were stored.
            logEvent(event.first, event.second, false, false);
        }
    }

    public abstract String getName();

    protected abstract boolean agentConfigure();

    public abstract void onConsentUpdate();

    protected abstract boolean agentLogEvent(String eventName, JSONObject params);

    public abstract void logEvent(String eventName, JSONObject params, boolean includeGameTime, boolean includeSession, boolean sendIDFA);

    public abstract void logEvent(String eventName, JSONObject params, boolean timedEvent, boolean includeSession);

    protected abstract JSONObject agentModifyParams(String eventName, JSONObject params, boolean includeSession);

    public abstract void endTimedEvent(String eventName, JSONObject params);

    public abstract String getFlurryAPIKey();

    public abstract void onReceivedGeo(String geo);

    public abstract void onReceivedTTID(String ttidToSet);

    public abstract String getCustomerUserId();

    protected abstract void agentValidateParams(String eventName, JSONObject params);

    protected abstract void validateParams(String eventName, JSONObject params);
}

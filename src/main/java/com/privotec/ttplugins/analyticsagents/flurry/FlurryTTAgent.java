/*
 * Sends app analytics events to Flurry through the shared TTPAnalyticsAgent plumbing.
 * agentConfigure reads the key and builds the Flurry agent on the UI thread, and Flurry's
 * session-start callback calls endStoredMode. Until that happens, logEvent hands ordinary events
 * to the shared EventStorage and drops timed ones. Afterwards, events and timed-event ends are
 * flattened into string maps and passed to FlurryAgent on the UI thread. Parameter checks only log
 * warnings and never block a send.
 */
package com.privotec.ttplugins.analyticsagents.flurry;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.flurry.android.FlurryEventRecordStatus;
import com.privotec.ttplugins.analytics.EventStorage;
import com.privotec.ttplugins.analytics.TTPAnalyticsAgent;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FlurryTTAgent extends TTPAnalyticsAgent {
    private static final String TAG = FlurryTTAgent.class.getSimpleName();

    /**
     * Whole-string match over letters, digits, hyphen, underscore, colon, dot and space; because
     * of the "+", an empty key or value also fails.
     */
    private static final String VALID_CHARACTERS = "^[a-zA-Z0-9-_:\\. ]+$";
    private static final int MAX_STRING_LENGTH = 256; // 256 characters
    /**
     * Caps the event's parameter count, both for the warning in agentValidateParams and for how
     * many time fields addTimeParams may add.
     */
    private static final int MAX_PARAMS = 10; // 10 parameters

    public FlurryTTAgent(TTPServiceManager.ServiceMap serviceMap, EventStorage eventStorage,
                         @NonNull JSONObject agentConfiguration, @NonNull JSONObject internalConfiguration) {
        super(serviceMap, eventStorage, agentConfiguration, internalConfiguration);
    }

    @Override
    public String getName() {
        // The simple class name also serves as the agent name under which stored events are filed.
        return TAG;
    }

    @Override
    protected boolean agentConfigure() {
        // If no key is found, the method returns false before any Flurry session is started, so
        // mKey is only used by build after this check passes.
        if (false == getKeyFromConfig()){
            return false;
        }
        startSession();
        return true;
    }

    private void startSession() {
        // The builder call and its listener are posted to the activity's UI thread, so
        // configuration returns before Flurry is built.
        mAppInfo.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FlurryAgentListener listener = new FlurryAgentListener() {
                    @Override
                    public void onSessionStarted() {
                        // Leaving stored mode is tied to Flurry's session start, not to build(),
                        // so events logged in between are still stored.
                        endStoredMode();
                    }
                };

                new FlurryAgent.Builder()
                    .withLogEnabled(true)
                    .withCaptureUncaughtExceptions(true)
                    .withLogLevel(Log.VERBOSE)
                    .withListener(listener)
                    .build(mAppInfo.getActivity(), mKey);

                Log.v(getName(), "init Flurry with key - " + mKey);
            }
        });
    }

    @Override
    public void onConsentUpdate(){

    }

    @Override
    protected boolean agentLogEvent(String eventName, JSONObject params) {
        return false;
    }

    @Override
    public void logEvent(String eventName, @Nullable JSONObject params, boolean includeGameTime, boolean includeSession, boolean sendIDFA){
        // includeGameTime is forwarded in the timedEvent position, so it decides whether the event
        // is timed; sendIDFA is not used.
        logEvent(eventName, params, includeGameTime, includeSession);
    }

    @Override
    public void logEvent(String eventName, final JSONObject params, final boolean timedEvent, boolean includeSession) {
        // A null params becomes an empty object; a non-null one is the caller's own object, so the
        // time fields are added to it directly.
        final JSONObject finalParams = null != params ? params : new JSONObject();
        addTimeParams(finalParams);

        if (isStoredEventsMode()) {
            if (timedEvent) {
                // Timed events cannot be replayed later, so in stored mode they are only logged
                // and then discarded.
                Log.w(TAG, "timed event - " + eventName + " called before Flurry was initialised. This event will not be stored or sent." );
            } else {
                mEventStorage.storeEvent(getName(), eventName, finalParams);
                try {
                    Log.v(getName(), "storing event - " + eventName + " with Params : " + finalParams.toString());
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        } else {
            mAppInfo.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Validation runs on a reparsed copy; if reparsing fails, it only logs and
                        // the send still goes ahead.
                        agentValidateParams(eventName, new JSONObject(finalParams.toString()));
                    } catch (JSONException e) {
                        Log.e(getName(), "failed to parse params json. Exception - " + e.getMessage());
                    }

                    // Flurry takes String values, so each JSON value is converted with toString;
                    // for example, the number 42 becomes "42".
                    Map<String, String> flurryParams = new HashMap<>();
                    Iterator<String> paramKeys = finalParams.keys();
                    while (paramKeys.hasNext()) {
                        try {
                            String key = paramKeys.next();
                            Object obj = finalParams.get(key);

                            String value;
                            if (obj instanceof String) {
                                value = (String)obj;
                            } else {
                                value = obj.toString();
                            }
                            flurryParams.put(key, value);
                        } catch (JSONException e) {
                            Log.e(TAG, "failed to parse params for event - " + eventName + ". event will not be sent");
                            // Returning here drops the whole event rather than sending it with
                            // only some of its parameters.
                            return;
                        }
                    }

                    // Passing timedEvent starts a Flurry timed event, which endTimedEvent later
                    // closes under the same name.
                    FlurryEventRecordStatus flurryEventRecordStatus = FlurryAgent.logEvent(eventName, flurryParams, timedEvent);
                    if (flurryEventRecordStatus != FlurryEventRecordStatus.kFlurryEventRecorded) {
                        Log.e(TAG,"FlurryAgent.logEvent return status - %d" + flurryEventRecordStatus);
                    }
                    Log.v(getName(), "sent event - " + eventName + " with Params : " + finalParams.toString() + ", Timed: " + timedEvent);
                }
            });

        }
    }

    @Override
    protected JSONObject agentModifyParams(String eventName, JSONObject params, boolean includeSession) {
        // Params pass through unchanged; the time fields are added in logEvent instead.
        return params;
    }

    private void addTimeParams(JSONObject params) {
        if (null != params) {
            // The time fields are added only if timeSinceInstall is absent and there is room under
            // MAX_PARAMS.
            if (false == params.has("timeSinceInstall") && params.length() < MAX_PARAMS) {
                try {
                    // With 8 params, both fields are added, making 10. With 9 params, only
                    // timeSinceInstall is added, making 10. With 10 params, the outer check skips
                    // both. Values are whole seconds from mGameTimeManager, formatted with the US
                    // locale.
                    if (params.length() <= MAX_PARAMS - 2) {
                        params.put("timeSinceInstall", String.format(Locale.US, "%d", (int) mGameTimeManager.getTotalGameTimeInSecs()));
                        params.put("timeInSession", String.format(Locale.US, "%d", (int) mGameTimeManager.getTotalSessionTimeInSecs()));
                    } else if (params.length() == MAX_PARAMS - 1) {
                        params.put("timeSinceInstall", String.format(Locale.US, "%d", (int) mGameTimeManager.getTotalGameTimeInSecs()));
                    }
                } catch (JSONException e) {
                    Log.e(getName(), "internal error when modifying params. exception - " + e.getMessage());
                }
            }
        }
    }

    @Override
    public void endTimedEvent(final String eventName, final JSONObject params) {
        // In stored mode the end call is dropped, because the matching timed start was never
        // stored either.
        if (false == isStoredEventsMode()) {
            mAppInfo.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A map stays null when params is null, so Flurry is asked to end the event
                    // with no parameters.
                    Map<String, String> flurryParams = null;
                    if (null != params) {
                        try {
                            agentValidateParams(eventName, new JSONObject(params.toString()));
                        } catch (JSONException e) {
                            Log.e(getName(), "faled to parse params json. Exception - " + e.getMessage());
                        }

                        flurryParams = new HashMap<>();
                        Iterator<String> paramKeys = params.keys();
                        while (paramKeys.hasNext()) {
                            try {
                                String key = paramKeys.next();
                                Object obj = params.get(key);

                                String value;
                                if (obj instanceof String) {
                                    value = (String)obj;
                                } else {
                                    value = obj.toString();
                                }

                                flurryParams.put(key, value);
                            } catch (JSONException e) {
                                Log.e(TAG, "failed to parse params for event - " + eventName + ". endLogEvent will not be sent");
                                // A parse error abandons the whole end call, so Flurry's timed
                                // event stays open.
                                return;
                            }
                        }
                    }
                    FlurryAgent.endTimedEvent(eventName, flurryParams);
                }
            });
        }
    }

    @Override
    public String getFlurryAPIKey() {
        return mKey;
    }

    /**
     * Geo, TTID and consent updates are accepted but change nothing in this agent.
     */
    @Override
    public void onReceivedGeo(String geo) {
    }

    @Override
    public void onReceivedTTID(String ttidToSet) {
    }

    @Override
    public String getCustomerUserId() { return null; }

    /**
     * Every check here only writes a warning; the caller still sends the event.
     */
    @Override
    protected void agentValidateParams(String eventName, JSONObject params) {
        // warn when there are more key-value parameters than the maximum allowed
        if (MAX_PARAMS < params.length()) {
            Log.w(TAG, "number of parameters " + params.length() + " exceeds the maximum allowed " + MAX_PARAMS);
        }

        Iterator<String> keys = params.keys();
        while(keys.hasNext()) {
            String keyStr = keys.next();
            if (MAX_STRING_LENGTH < keyStr.length()) {
                Log.w(TAG, "At least one parameter's key length " + keyStr.length() + " exceeds the maximum allowed " + MAX_STRING_LENGTH);
            }

            if (false == keyStr.matches(VALID_CHARACTERS)) {
                Log.w(TAG, "The parameter's key name: " + keyStr + " contain invalid character");
            }

            // Non-string values are checked through their string form, and a missing value counts
            // as "", which fails the pattern.
            String valueStr = params.optString(keyStr, "");
            if (MAX_STRING_LENGTH < valueStr.length()) {
                Log.w(TAG, "At least one parameter's value length " + valueStr.length() + " exceeds the maximum allowed " + MAX_STRING_LENGTH);
            }

            if (false == valueStr.matches(VALID_CHARACTERS)) {
                Log.w(TAG, "The parameter's value name: " + valueStr + " contain invalid character");
            }
        }

    }

    @Override
    protected void validateParams(String eventName, JSONObject params) {
        //no op
    }
}

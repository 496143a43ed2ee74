/*
 * Helpers for the Flurry tests. Each instance clears the captured logs and calls, then builds a
 * FlurryTTAgent for a fresh activity, with its own EventStorage. startSession completes the game's
 * startup and idles the main looper until the queued gameStarted event reaches Flurry.
 * FlurryRecorder shadows FlurryAgent so tests see exactly what was handed to the SDK.
 */
package com.privotec.ttplugins.analyticsagents.flurry;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Looper;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEventRecordStatus;
import com.privotec.ttplugins.analytics.EventStorage;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Drives the agent as a game does, and records what reaches the real Flurry SDK. */
class GameTestSupport {
    /**
     * Passed to the agent, so tests can read what it queued through takeEvents.
     */
    final EventStorage storage = new EventStorage();
    final ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create();
    final FlurryTTAgent agent;

    /** Creates the agent in the activity's onCreate, with the given key or none. */
    GameTestSupport(String key) throws Exception {
        // The captured log and the recorded calls are static, so they are cleared here to keep one
        // test's entries out of the next.
        ShadowLog.clear();
        FlurryRecorder.calls.clear();
        // putOpt skips a null value, so a null key gives a config with no key entry at all.
        agent = new FlurryTTAgent(new TTPServiceManager(activity.get()).getServiceMap(), storage,
                new JSONObject().putOpt("key", key), new JSONObject());
    }

    /** Configures in onCreate, starts the activity and idles until the session has sent the queue. */
    void startSession() throws Exception {
        // Logged before configure, so it is queued after any earlier events; the loop below waits
        // for it to reach Flurry.
        agent.logEvent("gameStarted", new JSONObject(), false, false);
        agent.configure();
        activity.start().resume();
        // Gives up after 300 rounds of about 100 ms each, roughly 30 seconds, without throwing.
        for (int i = 0; i < 300 && FlurryRecorder.calls.stream().noneMatch(call -> "gameStarted".equals(call.get(1))); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    static List<String> logs(int type) {
        return ShadowLog.getLogsForTag("FlurryTTAgent").stream().filter(item -> item.type == type)
                .map(item -> item.msg).collect(Collectors.toList());
    }

    /** Records each call to Flurry as [method, event name, params, timed], then makes the real call. */
    @Implements(FlurryAgent.class)
    public static class FlurryRecorder {
        static final List<List<Object>> calls = new ArrayList<>();

        @Implementation
        protected static FlurryEventRecordStatus logEvent(String name, Map<String, String> params, boolean timed) {
            calls.add(Arrays.asList("logEvent", name, params, timed));
            // The @Direct reflector calls FlurryAgent's own method and skips this shadow, so the
            // SDK still runs.
            return reflector(Real.class).logEvent(name, params, timed);
        }

        @Implementation
        protected static void endTimedEvent(String name, Map<String, String> params) {
            calls.add(Arrays.asList("endTimedEvent", name, params));
            reflector(Real.class).endTimedEvent(name, params);
        }

        @ForType(FlurryAgent.class)
        interface Real {
            @Static @Direct
            FlurryEventRecordStatus logEvent(String name, Map<String, String> params, boolean timed);

            @Static @Direct
            void endTimedEvent(String name, Map<String, String> params);
        }
    }
}

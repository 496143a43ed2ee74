package com.privotec.ttplugins.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.privotec.ttplugins.analytics.EventStorage;
import com.privotec.ttplugins.analyticsagents.flurry.FlurryTTAgent;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

/**
 * The library's example: a game starts the Flurry agent, with Robolectric as the host.
 * Run it with: mvn -q test -Dtest=FlurryExample
 */
@RunWith(RobolectricTestRunner.class)
public class FlurryExample {
    /** A game's activity: it starts the agent and logs two events, queued until Flurry's session starts. */
    public static class GameActivity extends Activity {
        FlurryTTAgent mAgent;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            TTPServiceManager serviceManager = new TTPServiceManager(this);
            mAgent = new FlurryTTAgent(serviceManager.getServiceMap(), new EventStorage(),
                    new JSONObject(Collections.singletonMap("key", "SAMPLE_FLURRY_KEY")), new JSONObject());
            mAgent.configure();
            mAgent.logEvent("game_opened", new JSONObject(Collections.singletonMap("screen", "main")), false, true);
            mAgent.logEvent("tutorial_started", new JSONObject(Collections.singletonMap("step", 1)), false, true);
        }
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Idles until Flurry reports the session and the queued events have been sent.
        for (int i = 0; i < 300 && ShadowLog.getLogsForTag("FlurryTTAgent").stream()
                .noneMatch(log -> log.msg.startsWith("sent event - tutorial_started")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }

        game.mAgent.logEvent("level_completed", new JSONObject().put("level", 1).put("stars", 3), false, true);
        game.mAgent.logEvent("boss_fight", new JSONObject().put("boss", "dragon"), true, true);
        game.mAgent.endTimedEvent("boss_fight", new JSONObject().put("result", "won"));
    }
}

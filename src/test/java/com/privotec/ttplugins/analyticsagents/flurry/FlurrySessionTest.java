/*
 * Runs one whole Flurry session. An event logged before the session is queued; startSession then
 * configures the agent and starts the activity. The test checks that the queue reaches Flurry in
 * order and that the storage is left empty. It then checks that events logged and ended during the
 * session go straight to Flurry, with their params turned into string maps.
 */
package com.privotec.ttplugins.analyticsagents.flurry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.privotec.ttplugins.analyticsagents.flurry.GameTestSupport.FlurryRecorder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Flushing the queue, sending and ending events in one test: only the first Flurry build in a JVM gets onSessionStarted. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FlurryRecorder.class, instrumentedPackages = "com.flurry.android")
public class FlurrySessionTest {
    @Test
    public void sessionStartSendsTheQueueThenEventsAndEndsGoStraightToFlurry() throws Exception {
        GameTestSupport game = new GameTestSupport("SESSIONKEY");
        game.agent.logEvent("first", new JSONObject().put("level", 1), false, false);
        assertTrue(FlurryRecorder.calls.isEmpty());
        game.startSession();

        List<List<Object>> calls = FlurryRecorder.calls;
        Map<?, ?> params = (Map<?, ?>) calls.get(0).get(2);
        // Flurry gets a map of strings, so the int 1 arrives as "1", and the queued event is sent
        // untimed.
        assertEquals(Arrays.asList("logEvent", "first", params, false), calls.get(0));
        assertEquals("1", params.get("level"));
        assertTrue(params.containsKey("timeSinceInstall") && params.containsKey("timeInSession"));
        // gameStarted was queued by startSession after first, so it arriving second shows the
        // queue is sent in stored order.
        assertEquals("gameStarted", calls.get(1).get(1));
        assertTrue(game.storage.takeEvents(game.agent.getName()).isEmpty());

        calls.clear();
        game.agent.logEvent("buy", new JSONObject().put("price", 12.5).put("bad key!", true), true, false);
        game.agent.logEvent("ping", null, false, false, false);
        game.agent.endTimedEvent("buy", new JSONObject().put("score", 300));
        game.agent.endTimedEvent("buy", null);

        params = (Map<?, ?>) calls.get(0).get(2);
        assertEquals(Arrays.asList("logEvent", "buy", params, true), calls.get(0));
        assertEquals("12.5", params.get("price"));
        assertEquals("true", params.get("bad key!"));
        assertTrue(((String) params.get("timeSinceInstall") + params.get("timeInSession")).matches("\\d+"));
        // price, bad key! and the two time params make 4; the invalid key is warned about but
        // still sent.
        assertEquals(4, params.size());
        assertTrue(GameTestSupport.logs(Log.WARN).contains("The parameter's key name: bad key! contain invalid character"));
        // ping was logged with null params, yet Flurry receives a two-entry map.
        assertEquals(2, ((Map<?, ?>) calls.get(1).get(2)).size());
        // Ended events get no time params, and null params reach Flurry as null.
        assertEquals(Arrays.asList(
                Arrays.asList("endTimedEvent", "buy", Collections.singletonMap("score", "300")),
                Arrays.asList("endTimedEvent", "buy", null)), calls.subList(2, 4));
        assertTrue(GameTestSupport.logs(Log.ERROR).isEmpty());
    }
}

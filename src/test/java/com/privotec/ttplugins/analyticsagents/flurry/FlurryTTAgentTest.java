/*
 * Covers the agent before its session starts. configure needs a key. Events logged meanwhile are
 * queued rather than sent, while timed events are dropped with a warning. Time params are added
 * only while an event stays within ten params. It also checks the warnings for params Flurry
 * rejects, and that the consent, geo and TTID hooks do nothing visible.
 */
package com.privotec.ttplugins.analyticsagents.flurry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;
import android.util.Pair;

import com.privotec.ttplugins.analyticsagents.flurry.GameTestSupport.FlurryRecorder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The agent before Flurry's session starts: no test here starts one. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FlurryRecorder.class, instrumentedPackages = "com.flurry.android")
public class FlurryTTAgentTest {
    /**
     * Builds count params named p0, p1 and so on, each holding its index, to reach exact param
     * counts.
     */
    private static JSONObject params(int count) throws Exception {
        JSONObject params = new JSONObject();
        for (int i = 0; i < count; i++) {
            params.put("p" + i, i);
        }
        return params;
    }

    @Test
    public void configureBuildsFlurryWithTheKeyOnlyWhenThereIsOne() throws Exception {
        GameTestSupport game = new GameTestSupport("KEY1");
        assertTrue(game.agent.configure());
        assertEquals("KEY1", game.agent.getFlurryAPIKey());
        assertEquals(Arrays.asList("init Flurry with key - KEY1"), GameTestSupport.logs(Log.VERBOSE));

        // putOpt leaves a null key out of the config, so both cases give a config without a usable
        // key, and neither logs the init message.
        for (String key : Arrays.asList(null, "")) {
            game = new GameTestSupport(key);
            assertFalse(game.agent.configure());
            assertTrue(GameTestSupport.logs(Log.VERBOSE).isEmpty());
        }
    }

    @Test
    public void eventsAreQueuedBeforeTheSessionAndTimedOnesDropped() throws Exception {
        GameTestSupport game = new GameTestSupport("KEY2");
        game.agent.configure();
        game.agent.logEvent("first", params(1), false, false);
        game.agent.logEvent("level", params(1), true, false);
        game.agent.endTimedEvent("level", params(1));
        // The five-argument logEvent is queued the same way as the four-argument one.
        game.agent.logEvent("second", params(2), false, false, false);

        List<Pair<String, JSONObject>> stored = game.storage.takeEvents(game.agent.getName());
        assertEquals(2, stored.size());
        assertEquals("first", stored.get(0).first);
        assertEquals("second", stored.get(1).first);
        // The two params plus the two time params make 4; the time is stored as a digit string.
        assertEquals(4, stored.get(1).second.length());
        assertTrue(stored.get(1).second.getString("timeSinceInstall").matches("\\d+"));
        assertTrue(FlurryRecorder.calls.isEmpty());
        // Only the timed logEvent warns; the endTimedEvent for level adds no warning of its own.
        assertEquals(Collections.singletonList("timed event - level called before Flurry was initialised. This event will not be stored or sent."),
                GameTestSupport.logs(Log.WARN));
    }

    @Test
    public void timeParamsKeepEventsWithinTenParams() throws Exception {
        GameTestSupport game = new GameTestSupport(null);
        // Lists of 8, 9 and 10 params, then one param plus a caller-supplied timeSinceInstall.
        for (JSONObject params : Arrays.asList(params(8), params(9), params(10), params(1).put("timeSinceInstall", "5"))) {
            game.agent.logEvent("event", params, false, false);
        }

        List<Pair<String, JSONObject>> stored = game.storage.takeEvents(game.agent.getName());
        // Traced: 8 params leave room for both time params, 9 for timeSinceInstall only, and 10
        // for neither. A caller's timeSinceInstall is kept as "5", and timeInSession is then not
        // added even though only two params remain.
        assertTrue(stored.get(0).second.has("timeInSession"));
        assertTrue(stored.get(1).second.has("timeSinceInstall") && false == stored.get(1).second.has("timeInSession"));
        assertFalse(stored.get(2).second.has("timeSinceInstall"));
        assertEquals("{\"p0\":0,\"timeSinceInstall\":\"5\"}", stored.get(3).second.toString());
    }

    @Test
    public void validationWarnsAboutParamsFlurryRejects() throws Exception {
        GameTestSupport game = new GameTestSupport(null);
        // Ten params, whose values are ints and text made of letters, digits, spaces and . - _ :,
        // are within every limit.
        game.agent.agentValidateParams("event", params(9).put("ok", "12.5 a-b_c:d"));
        assertTrue(GameTestSupport.logs(Log.WARN).isEmpty());

        // 257 characters, one over the 256 limit named in the warnings below.
        String longText = String.join("", Collections.nCopies(257, "a"));
        game.agent.agentValidateParams("event", params(8).put(longText, "v").put("long", longText)
                .put("bad!", "v").put("nested", new JSONObject().put("a", 1)));
        // params(8) plus four more gives 12. The long text fails once as a key and once as a
        // value, and a nested object's value is reported by its JSON text.
        assertEquals(Arrays.asList("number of parameters 12 exceeds the maximum allowed 10",
                "At least one parameter's key length 257 exceeds the maximum allowed 256",
                "At least one parameter's value length 257 exceeds the maximum allowed 256",
                "The parameter's key name: bad! contain invalid character",
                "The parameter's value name: {\"a\":1} contain invalid character"),
                GameTestSupport.logs(Log.WARN));
    }

    @Test
    public void consentGeoAndTTIDHooksDoNothing() throws Exception {
        GameTestSupport game = new GameTestSupport("KEY3");
        game.agent.onConsentUpdate();
        game.agent.onReceivedGeo("US");
        game.agent.onReceivedTTID("ttid");
        // The agent reports no customer user id.
        assertNull(game.agent.getCustomerUserId());
        assertTrue(GameTestSupport.logs(Log.VERBOSE).isEmpty() && FlurryRecorder.calls.isEmpty());
    }
}

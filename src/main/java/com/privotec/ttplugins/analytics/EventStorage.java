package com.privotec.ttplugins.analytics;

import android.util.Pair;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps in memory, in order, the events that each agent queues until it can send them.
 * Safe to call from any thread.
 */
public class EventStorage {
    private final Map<String, List<Pair<String, JSONObject>>> mEvents = new HashMap<>();

    public synchronized void storeEvent(String agentName, String eventName, JSONObject params) {
        if (false == mEvents.containsKey(agentName)) {
            mEvents.put(agentName, new ArrayList<Pair<String, JSONObject>>());
        }
        mEvents.get(agentName).add(Pair.create(eventName, params));
    }

    /**
     * Hands back the agent's events, as (event name, params) in the order they were stored, and
     * removes them.
     */
    public synchronized List<Pair<String, JSONObject>> takeEvents(String agentName) {
        List<Pair<String, JSONObject>> events = mEvents.remove(agentName);
        return null == events ? new ArrayList<Pair<String, JSONObject>>() : events;
    }
}

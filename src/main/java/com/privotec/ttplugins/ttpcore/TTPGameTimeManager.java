package com.privotec.ttplugins.ttpcore;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

/**
 * Measures the time since the game's first run on this device, kept in the game's
 * SharedPreferences, and the time since this session started.
 */
public class TTPGameTimeManager {
    private static final String PREFS_NAME = "TTPGameTimeManager";
    private static final String FIRST_RUN_TIME = "firstRunTime";

    private final long mFirstRunTime;
    private final long mSessionStartTime = SystemClock.elapsedRealtime();

    public TTPGameTimeManager(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (false == prefs.contains(FIRST_RUN_TIME)) {
            prefs.edit().putLong(FIRST_RUN_TIME, System.currentTimeMillis()).apply();
        }
        mFirstRunTime = prefs.getLong(FIRST_RUN_TIME, 0);
    }

    public double getTotalGameTimeInSecs() {
        return (System.currentTimeMillis() - mFirstRunTime) / 1000.0;
    }

    public double getTotalSessionTimeInSecs() {
        return (SystemClock.elapsedRealtime() - mSessionStartTime) / 1000.0;
    }
}

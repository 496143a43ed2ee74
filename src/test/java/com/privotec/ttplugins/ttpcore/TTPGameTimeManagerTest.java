/*
 * Checks that a second TTPGameTimeManager for the same activity keeps the saved first-run time but
 * starts a fresh session clock.
 */
package com.privotec.ttplugins.ttpcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TTPGameTimeManagerTest {
    @Test
    public void restartKeepsFirstRunTimeAndStartsANewSession() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        TTPGameTimeManager firstRun = new TTPGameTimeManager(activity);
        // Under Robolectric this advances the elapsed-realtime clock that session time reads, so
        // firstRun shows exactly 3.0 seconds and restart, built afterwards, shows 0.
        SystemClock.sleep(3000);
        Thread.sleep(200);

        TTPGameTimeManager restart = new TTPServiceManager(activity).getServiceMap().getService(TTPGameTimeManager.class);
        assertEquals(3.0, firstRun.getTotalSessionTimeInSecs(), 0.001);
        assertEquals(0.0, restart.getTotalSessionTimeInSecs(), 0.001);
        // Game time counts from the first-run time firstRun saved, so it spans the waits above.
        assertTrue(restart.getTotalGameTimeInSecs() >= 0.2);
    }
}

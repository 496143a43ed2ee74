/*
 * TTPServiceManager registers this in the service map, built from the activity it is given.
 */
package com.privotec.ttplugins.ttpcore;

import android.app.Activity;

/**
 * Holds the game's activity.
 */
public class TTPAppInfo {
    private final Activity mActivity;

    public TTPAppInfo(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }
}

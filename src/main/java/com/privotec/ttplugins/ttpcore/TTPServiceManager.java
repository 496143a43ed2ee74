package com.privotec.ttplugins.ttpcore;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates the core services for the game's activity and hands them to the agents in a ServiceMap.
 */
public class TTPServiceManager {
    private final ServiceMap mServiceMap = new ServiceMap();

    public TTPServiceManager(Activity activity) {
        mServiceMap.mServices.put(TTPAppInfo.class, new TTPAppInfo(activity));
        mServiceMap.mServices.put(TTPGameTimeManager.class, new TTPGameTimeManager(activity));
    }

    public ServiceMap getServiceMap() {
        return mServiceMap;
    }

    /**
     * The core services by their class.
     */
    public static class ServiceMap {
        private final Map<Class<?>, Object> mServices = new HashMap<>();

        public <T> T getService(Class<T> serviceClass) {
            return serviceClass.cast(mServices.get(serviceClass));
        }
    }
}

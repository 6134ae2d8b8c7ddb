package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.logger.TSLog;

/**
 * Stand-in for the library's tracking engine, which is not part of this source. It keeps one
 * instance, and its start methods only log what the engine would start.
 */
public class BackgroundGeolocation {
    private static BackgroundGeolocation instance = null;

    public static synchronized BackgroundGeolocation getInstance(Context context, Intent intent) {
        if (instance == null) {
            instance = new BackgroundGeolocation();
        }
        return instance;
    }

    public void startSchedule() {
        TSLog.logger.info(TSLog.ok("startSchedule: the scheduler starts"));
    }

    public void startOnBoot() {
        TSLog.logger.info(TSLog.ok("startOnBoot: location tracking starts"));
    }
}

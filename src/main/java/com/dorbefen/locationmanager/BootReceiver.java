/*
 * Handles broadcasts by logging the receiving package and the action, then, for either of two
 * decoded action names, reads the shared configuration to decide whether tracking restarts. When
 * stopOnTerminate is set only a warning is logged; otherwise, with startOnBoot set, the scheduler
 * and tracking are started by separate checks, so both, one or neither may run.
 */
package com.dorbefen.locationmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;

/**
 * Receive android boot event.
 * Start BackgroundGeolocation if stopOnTerminate == false and startOnBoot == true
 */
public class BootReceiver extends BroadcastReceiver {
    private void handleBoot(Context context, Intent event) {
        TSConfig config = TSConfig.getInstance(context.getApplicationContext());
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context, event);

        if (config.getStopOnTerminate()) {
            // The decoded text depends on the class and method name of a frame on the calling
            // stack, so moving these decode calls into another method or class can change what
            // they yield.
            TSLog.logger.warn(StringDecoder.decode(EncodedStrings.lookup("")));
        } else {
            if (config.getStartOnBoot()) {
                if (config.getSchedulerEnabled()) {
                    bgGeo.startSchedule();
                }
                if (config.getEnabled()) {
                    bgGeo.startOnBoot();
                }
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent event) {
        // Only the call's effect matters here; the returned configuration is discarded.
        TSConfig.getInstance(context.getApplicationContext());

        String action = event.getAction();
        StringBuffer msg = new StringBuffer()
                .append(TSLog.header(StringDecoder.decode(EncodedStrings.lookup("")) + context.getPackageName()))
                .append(TSLog.boxRow(action));
        TSLog.logger.info(msg.toString());

        if (action.equalsIgnoreCase(StringDecoder.decode(EncodedStrings.lookup(""))) ||
            action.equalsIgnoreCase(StringDecoder.decode(EncodedStrings.lookup("")))
            ) {

            this.handleBoot(context, event);

        }
    }
}

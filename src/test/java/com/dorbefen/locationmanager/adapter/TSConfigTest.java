/*
 * Checks TSConfig's getters against an empty preferences file, then against values written
 * directly under the same file name.
 */
package com.dorbefen.locationmanager.adapter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TSConfigTest {

    @Test
    public void defaultsWhenNothingIsSaved() {
        // Nothing has been written yet, so each getter falls back to its default.
        TSConfig config = TSConfig.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(config.getStopOnTerminate());
        assertFalse(config.getStartOnBoot());
        assertFalse(config.getSchedulerEnabled());
        assertFalse(config.getEnabled());
    }

    @Test
    public void savedValuesAreReadBack() {
        Application app = RuntimeEnvironment.getApplication();
        // The values go under the same name and keys that TSConfig reads. commit writes them
        // synchronously, so they are in place before getInstance and the getters run.
        app.getSharedPreferences(TSConfig.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean("stopOnTerminate", false).putBoolean("startOnBoot", true)
                .putBoolean("schedulerEnabled", true).putBoolean("enabled", true).commit();
        // Robolectric gives each test a new application, so getInstance builds a fresh TSConfig
        // rather than reusing the one from the other test.
        TSConfig config = TSConfig.getInstance(app);
        assertFalse(config.getStopOnTerminate());
        assertTrue(config.getStartOnBoot());
        assertTrue(config.getSchedulerEnabled());
        assertTrue(config.getEnabled());
    }
}

package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    // Without a resource APK, Robolectric registers the manifest's receivers with the application
    // (where sendBroadcast reaches them) rather than with its PackageManager.
    @Test
    public void androidFindsTheReceiverForBootCompletedThroughTheManifest() {
        List<BroadcastReceiver> receivers = shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, receivers.size());
        assertEquals(BootReceiver.class, receivers.get(0).getClass());
    }
}

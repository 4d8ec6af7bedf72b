/*
 * Robolectric test that a boot-completed broadcast, sent through the application so the manifest's
 * receiver gets it, leads to a start of LorlaNorService whose extra aim holds BOOT_COMPLETED.
 */
package com.alvanor.lanberex.conn;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PcBroadcastReceiverTest {
    @Test
    public void bootCompletedStartsTheMainService() {
        Application app = RuntimeEnvironment.getApplication();
        // delivered as Android would: to the receiver the manifest names
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper runs the queued delivery; until then no service start is recorded
        // and getNextStartedService would return null.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LorlaNorService.class.getName(), started.getComponent().getClassName());
        assertEquals("BOOT_COMPLETED", started.getStringExtra("aim"));
    }
}

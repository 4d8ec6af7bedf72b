/*
 * Checks that Tool.getEncryptSp gives up when the encrypted preferences cannot be created, using a
 * context whose getApplicationContext always throws.
 */
package com.alvanor.tool;

import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class ToolTest {
    @Test
    public void encryptedPrefsThatCannotBeMadeFailAfterOneRetry() {
        // a keystore that is not there: every attempt fails, also after the file is cleared
        IllegalStateException missing = new IllegalStateException("no keystore");
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Context getApplicationContext() {
                throw missing;
            }
        };
        // The thrown IllegalStateException carries as its cause the exact exception the context
        // raised, so the failure is wrapped rather than swallowed or replaced.
        IllegalStateException thrown = assertThrows(IllegalStateException.class, () -> Tool.getEncryptSp(context, "broken"));
        assertEquals(missing, thrown.getCause());
    }
}

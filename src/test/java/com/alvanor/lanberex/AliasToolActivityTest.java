/*
 * Launches AliasToolActivity through the CarMode launcher alias and checks its three effects:
 * exactly one CarModeCommand posted on the application event bus, the activity finishing itself,
 * and a start of LorlaNorService. A Listener is registered on the shared static bus before the
 * launch and unregistered in a finally block, so a failed assertion leaves no subscriber behind
 * for later tests.
 */
package com.alvanor.lanberex;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.alvanor.lanberex.conn.LorlaNorService;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.model.CarModeCommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AliasToolActivityTest {
    public static class Listener {
        public final List<Object> commands = new ArrayList<>();

        @Subscribe
        public void onCarMode(CarModeCommand command) {
            commands.add(command);
        }
    }

    @Test
    public void carModeAliasPostsItsCommandAndStartsTheService() {
        Application app = RuntimeEnvironment.getApplication();
        Listener listener = new Listener();
        MainApplication.eventBus.register(listener);
        try {
            // launched as the launcher would: through the alias's component
            Intent intent = new Intent(Intent.ACTION_MAIN)
                    .setComponent(new ComponentName(app, "com.alvanor.lanberex.CarMode"));
            // The checks follow create() with no looper idling, so the post, the finish and the
            // service start must all happen within onCreate.
            AliasToolActivity activity = Robolectric.buildActivity(AliasToolActivity.class, intent).create().get();

            assertEquals(1, listener.commands.size());
            assertTrue(activity.isFinishing());
            // getNextStartedService hands out the recorded starts oldest first, so this is the
            // first service the activity asked for.
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(LorlaNorService.class.getName(), started.getComponent().getClassName());
        } finally {
            MainApplication.eventBus.unregister(listener);
        }
    }
}

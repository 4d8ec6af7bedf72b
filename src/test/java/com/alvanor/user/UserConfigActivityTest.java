/*
 * Drives UserConfigActivity through device registration and binding. Without a backend the
 * registration fails and an error dialog appears. With BackendStandIn, a device property and a
 * Wi-Fi address set, the screen shows a bind code, a simulated phone binds it, and polling logs
 * the device in, fetches the profile and stores the token through the provider. The loops sleep
 * and idle the main looper because the work runs on background threads and posts its results back.
 */
package com.alvanor.user;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alvanor.lanberex.MainApplication;
import com.alvanor.lanberex.R;
import com.alvanor.lanberex.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;

import app.device.BackendApi;
import app.lanberex.DataProviderHelper;
import app.ui.binding.MainBinding;
import backend.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserConfigActivityTest {
    @Test
    public void notLoggedInShowsTheBindStateAndTheFailedRegistration() throws Exception {
        UserConfigActivity activity = Robolectric.buildActivity(UserConfigActivity.class).setup().get();
        // One idle runs the main-thread work queued by setup, so viewState and the binding reflect
        // the logged-out state.
        shadowOf(Looper.getMainLooper()).idle();

        // not logged in: the view state reaches the binding, the bind area shows, the account area not
        assertFalse(activity.viewState.verified);
        MainBinding binding = (MainBinding) activity.binding;
        assertEquals(View.VISIBLE, binding.loggedOutLayout.getVisibility());
        assertEquals(View.GONE, binding.loggedInLayout.getVisibility());

        // the registration runs off the main thread; here it fails (no backend, no Wi-Fi MAC) and
        // the screen says so in its dialog
        Dialog dialog = null;
        // Up to 100 rounds of 50 ms, about 5 seconds, for the background registration to fail and
        // post its dialog.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        assertNotNull(dialog);
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(activity.getString(R.string.failed_build_bind_ercode), title.getText().toString());
    }

    @Test
    public void aUserBindingTheShownCodeLogsTheScreenIn() throws Exception {
        BackendStandIn backend = new BackendStandIn().start();
        BackendApi.baseUrl = backend.baseUrl();
        BackendApi.apiService = null;
        try {
            // The vendor device property and the Wi-Fi address are set before the activity starts,
            // so registration has an address to send, unlike in the first test.
            ShadowSystemProperties.override("ro.product.vendor.device", "okbox");
            MainApplication.getLocalConfig(RuntimeEnvironment.getApplication()).setWifiAddr("02:00:00:00:00:01");
            UserConfigActivity activity = Robolectric.buildActivity(UserConfigActivity.class).setup().get();
            MainBinding binding = (MainBinding) activity.binding;

            // registration: the screen shows the bind code the backend holds
            for (int i = 0; i < 100 && activity.viewState.bindCode.isEmpty(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The bind code is read only after the loop saw it non-empty; the status text must
            // show the same string.
            String code = activity.viewState.bindCode;
            assertEquals(code, binding.statusText.getText().toString());

            // the phone app binds the code; the screen's polling logs the device in
            assertTrue(backend.bindDevice(code, "alice@example.com"));
            UserInfo userInfo = MainApplication.getUserInfo(activity);
            // Up to 300 rounds of 50 ms, about 15 seconds, for polling to notice the binding and
            // set viewState.verified.
            for (int i = 0; i < 300 && !activity.viewState.verified; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(userInfo.isLoginIn());
            // The stored token must be the one the backend issued for this device id.
            assertEquals(backend.device(userInfo.getDid()).token, userInfo.getToken());
            assertFalse(userInfo.isPro());
            assertEquals(View.VISIBLE, binding.loggedInLayout.getVisibility());
            assertEquals(View.GONE, binding.loggedOutLayout.getVisibility());
            // the next poll fetches the user's profile; the account stays shown
            for (int i = 0; i < 200 && backend.requestCount("user/info") == 0; i++) {
                Thread.sleep(50);
            }
            // The profile request has been seen, but its answer still has to arrive and be posted,
            // hence the extra second before the last idle.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("alice@example.com", binding.accountText.getText().toString());
            // saved through the provider
            assertEquals(userInfo.getToken(), DataProviderHelper.getUserInfoRecord(activity).token);
        } finally {
            // Stopped in finally so a failed assertion does not leave the backend running.
            backend.stop();
        }
    }
}

/*
 * Opens OtherSettingsActivity under Robolectric and checks that its preference fragment shows a
 * debug switch matching the app Config and the device serial as a summary.
 */
package com.alvanor.user;

import android.Manifest;
import android.os.Build;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.alvanor.lanberex.MainApplication;
import com.alvanor.lanberex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OtherSettingsActivityTest {
    @Test
    public void opensWithTheDebugSwitchAndTheSerialNumber() {
        // Granted before the activity is built, because the screen and the assertion below both
        // call Build.getSerial, which needs phone-state permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, "android.permission.READ_PRIVILEGED_PHONE_STATE");
        OtherSettingsActivity activity = Robolectric.buildActivity(OtherSettingsActivity.class).setup().get();

        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.settings);
        SwitchPreferenceCompat console = fragment.findPreference("othersettings_console_enable");
        // The switch reflects isDebugMode from the same Config the app hands out.
        assertEquals(MainApplication.getConfig(activity).isDebugMode(), console.isChecked());
        assertEquals(Build.getSerial(), fragment.findPreference("othersettings_debug_seri").getSummary());
    }
}

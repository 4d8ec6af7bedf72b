/*
 * Settings screen that forces night mode, hosts SettingsFragment built from an XML preference
 * file, and adds an options menu. The reset-density item reads the current screen metrics and
 * hands width, height and dpi to ScreenSizeTask on a new thread. The fragment mirrors Config's
 * debug mode into a switch, shows the build serial, and passes switch changes to
 * DebugModeChangeListener.
 */
package com.alvanor.user;

import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import app.util2.CommonUtilKt;
import app.jalbevia.ScreenSizeTask;

import com.alvanor.lanberex.Config;
import com.alvanor.lanberex.MainApplication;
import com.alvanor.lanberex.R;

import shared.ScreenMetrics;

public class OtherSettingsActivity extends AppCompatActivity {

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    // This is set before super.onCreate so the delegate applies night mode as the activity is
    // created; the setting is process-wide.
    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.settings_activity);
    // After recreation the fragment manager restores the existing fragment, so adding it again
    // would stack a second copy.
    if (savedInstanceState == null) {
      getSupportFragmentManager()
          .beginTransaction()
          .replace(R.id.settings, new SettingsFragment())
          .commit();
    }
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
  }

  @Override
  public final boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.other_settings_menu, menu);
    return true;
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    final int itemId = item.getItemId();
    // Home is the up arrow enabled below in onCreate; finishing returns to the previous screen.
    if (itemId == android.R.id.home) {
      finish();
      return true;
    }

    if (itemId == R.id.launcher_reset_density) {
      final ScreenMetrics sm = CommonUtilKt.readScreenMetrics(this);
      final int width = sm.width;
      final int height = sm.height;
      // density is a scale factor, so multiplying by 160 gives dpi: 2.75 gives 440, and the cast
      // drops any fraction.
      final int densityDpi = (int) (sm.density * 160.f);
      new Thread(new ScreenSizeTask(this, width, height, densityDpi)).start();
      // The toast shows at once, without waiting for the task thread to finish.
      Toast.makeText(this, R.string.done, Toast.LENGTH_LONG).show();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  public static class SettingsFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(@Nullable Bundle bundle, @Nullable String key) {
      // A null key roots the preferences at the whole XML file; a non-null key roots them at the
      // preference with that key.
      setPreferencesFromResource(R.xml.othersettings_preferences, key);
      Config cfg = MainApplication.getConfig(requireContext());
      SwitchPreferenceCompat switchConfig = findPreference("othersettings_console_enable");
      if (switchConfig != null) {
        switchConfig.setChecked(cfg.isDebugMode());
      }
      Preference deviceIdPreference = findPreference("othersettings_debug_seri");
      if (deviceIdPreference != null) {
        deviceIdPreference.setSummary(Build.getSerial());
      }
      switchConfig.setOnPreferenceChangeListener(new DebugModeChangeListener(this));
    }
  }

}

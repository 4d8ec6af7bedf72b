/*
 * Runs when the debug-console preference is toggled. It writes the new value to the app config
 * first, then shows a themed two-button dialog. The positive button gets a RebootConfirmListener
 * that holds this listener, and the negative button gets a DismissDialogListener.
 */
package com.alvanor.user;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.alvanor.lanberex.MainApplication;
import com.alvanor.lanberex.R;

/**
 * Debug-console switch: stores the new debug mode in Config, which takes effect after a reboot,
 * and asks whether to reboot now (RebootConfirmListener) or later (DismissDialogListener).
 */
public final class DebugModeChangeListener implements Preference.OnPreferenceChangeListener {
    /**
     * The fragment that hosts the preference. requireContext throws unless the fragment is
     * attached, so this listener only works while the fragment is attached.
     */
    public final PreferenceFragmentCompat fragment;

    public DebugModeChangeListener(PreferenceFragmentCompat fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        // The cast assumes a boolean preference, such as a switch; any other value type throws
        // ClassCastException. The value is saved before the dialog opens, so it stays set even if
        // the user picks Cancel.
        MainApplication.getConfig(fragment.requireContext()).setDebugMode((Boolean) newValue);
        new AlertDialog.Builder(new ContextThemeWrapper(fragment.requireContext(), R.style.OkNormalDialog))
                .setTitle("Reboot now?")
                .setMessage("The debug console setting takes effect after a reboot.")
                .setPositiveButton(R.string.ok, new RebootConfirmListener(this))
                .setNegativeButton(R.string.cancel, new DismissDialogListener())
                .create()
                .show();
        // Returning true lets the preference store the new value as well.
        return true;
    }
}

package com.alvanor.user;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alvanor.lanberex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.ui.binding.MainBinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserConfigActivityTest {
    @Test
    public void notLoggedInShowsTheBindStateAndTheFailedRegistration() throws Exception {
        UserConfigActivity activity = Robolectric.buildActivity(UserConfigActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // not logged in: the view state reaches the binding, the bind area shows, the account area not
        assertFalse(activity.viewState.verified);
        MainBinding binding = (MainBinding) activity.binding;
        assertEquals(View.VISIBLE, binding.containerRight.getVisibility());
        assertEquals(View.GONE, binding.containerLeft.getVisibility());

        // the registration runs off the main thread; here it fails (no backend, no Wi-Fi MAC) and
        // the screen says so in its dialog
        Dialog dialog = null;
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        assertNotNull(dialog);
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(activity.getString(R.string.failed_build_bind_ercode), title.getText().toString());
    }
}

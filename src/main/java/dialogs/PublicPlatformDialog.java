/*
 * Builds the follow-us dialog from an encrypted preferences file. It picks the key from the
 * default locale's language. If no link is stored, it shows a text message. Otherwise it shows an
 * image view whose QR code is drawn later by a posted ViewPostTask.
 */
package dialogs;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;

import com.alvanor.lanberex.R;
import com.alvanor.tool.Tool;

import runnables.ViewPostTask;

import java.util.Locale;

/**
 * "Follow us": the link CloudConfigService stored in public_follow (the Chinese one for a Chinese
 * locale) as a QR code.
 */
public class PublicPlatformDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        SharedPreferences prefs = Tool.getEncryptSp(requireContext(), "public_follow");
        // Only the language is compared, so zh-CN, zh-TW and every other zh locale all read
        // ticktokZhCN.
        String key = "zh".equals(Locale.getDefault().getLanguage()) ? "ticktokZhCN" : "ticktokEn";
        String link = prefs.getString(key, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(requireContext(), R.style.OkNormalDialog))
                .setTitle("Follow us")
                .setPositiveButton(R.string.ok, null);
        if (link == null || link.isEmpty()) {
            builder.setMessage("No link yet");
        } else {
            ImageView qrView = new ImageView(requireContext());
            // 240 dp converted to pixels, for example 720 px at density 3.0. The minimum size
            // stops the view from collapsing to zero before the bitmap arrives.
            int size = (int) (240 * getResources().getDisplayMetrics().density);
            qrView.setMinimumWidth(size);
            qrView.setMinimumHeight(size);
            qrView.setContentDescription(link);
            // Posting delays the drawing until the view is attached and measured, so ViewPostTask
            // can size the code from the real view.
            qrView.post(new ViewPostTask(requireActivity(), qrView, 3, link));
            builder.setView(qrView);
        }
        return builder.create();
    }
}

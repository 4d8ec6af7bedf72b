/*
 * Dispatches clicks on the user config screen to one of several actions, chosen by the integer
 * given at construction. Each listener holds the screen activity and reads or writes its fields,
 * such as registerRes, userInfo and the tap counters safeModeTaps and gpsTestTaps, so tap counts
 * carry over across listener instances. Actions that need confirmation build an AlertDialog whose
 * buttons are DialogActionListener instances, and any action number without its own branch opens a
 * configuration URI.
 */
package userconfig.handlers;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import com.alvanor.lanberex.MainApplication;
import com.alvanor.lanberex.R;
import com.alvanor.lanberex.cloudconfig.CloudConfigService;
import com.alvanor.lanberex.conn.LorlaNorService;
import com.alvanor.tool.Tool;
import com.alvanor.user.OtherSettingsActivity;
import com.alvanor.user.UserConfigActivity;

import dialogs.PublicPlatformDialog;
import app.model.EventMediaStop;
import app.util.AppUtils;

public final class ConfigClickListener implements View.OnClickListener {

    /**
     * Values 0 to 8 each have their own branch in onClick; any other value takes the default
     * branch.
     */
    public final int action;
    public final UserConfigActivity activity;

    public ConfigClickListener(UserConfigActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View arg) {
        UserConfigActivity activity = this.activity;
        switch (action) {
            case 1: {
                (new PublicPlatformDialog()).show(activity.getSupportFragmentManager(), "publicPlatform");
                break;
            }
            case 4: {
                // Clearing registerRes first makes mode 2 of LoginStateFunction return
                // Single.just(0) instead of a new task. The login state is then set to -1 ids, an
                // empty token and no record.
                activity.registerRes = null;
                activity.userInfo.userLoginStateChange(activity, -1L, "", -1L, null);
                CloudConfigService.startSyncServiceStatus(activity);
                break;
            }
            case 3: {
                activity.refreshQrCode();
                break;
            }
            case 5: {
                Toast.makeText(activity, R.string.scanToActiveAlvanorOSTip, 1).show();
                break;
            }
            case 6: {
                Intent intent = new Intent("com.alvanor.lanberex.UpgradeService");
                // Setting the package makes the service intent explicit, so startService delivers
                // it only to that package.
                intent.setPackage("com.alvanor.lanberex");
                intent.putExtra("aim", "pc.intent.action.UPGRADE_CHECK");
                intent.putExtra("withNotify", true);
                activity.startService(intent);
                break;
            }
            case 2: {
                activity.finish();
                break;
            }
            case 7: {
                // Sale mode is only offered after several taps.
                ++activity.safeModeTaps;
                // The counter lives on the activity and is reset at the end of this block. For
                // example, taps 1 to 3 do nothing, tap 4 acts, and taps 5 to 7 do nothing again.
                if (activity.safeModeTaps >= 4) {
                    // When lineage is above one, a message is sent instead of showing the
                    // confirmation dialog.
                    if (MainApplication.isLineageAboveOne()) {
                        LorlaNorService.sendAim(activity.getApplicationContext(), "request_report_device_info");
                    } else {
                        // The dialog can't be cancelled with the back key, so the user must pick
                        // OK, which runs action 2 and starts sale mode, or Cancel, which runs
                        // action 1 and only dismisses. The message is the tip followed by the text
                        // from Tool.getIdSn.
                        Dialog dialog =
                                ((new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.OkNormalDialog)))
                                .setTitle(activity.getString(R.string.confirmGo))
                                .setMessage("" + (activity.getString(R.string.saleModeTip) + Tool.getIdSn(activity)))
                                .setPositiveButton(R.string.ok, new DialogActionListener(activity, 2)))
                                .setNegativeButton(R.string.cancel, new DialogActionListener(activity, 1)).create();
                        dialog.setCancelable(false);
                        dialog.show();
                    }
                    activity.safeModeTaps = 0;
                }
                break;
            }
            case 0: {
                // Posts a stop event on the application event bus and confirms it with a toast.
                MainApplication.eventBus.post(new EventMediaStop());
                Toast.makeText(activity, "Ding...", 0).show();
                break;
            }
            case 8: {
                ++activity.gpsTestTaps;
                // gpsTestTaps is reset only in the first branch. In the other branch every tap
                // from the fifth on opens OtherSettingsActivity again.
                if (activity.gpsTestTaps >= 5) {
                    // This branch opens an activity in another package by its component name, then
                    // resets the counter.
                    if (MainApplication.isLineageNotAboveOne()) {
                        Intent intent = new Intent();
                        intent.setFlags(268435456);
                        intent.setComponent(new ComponentName("com.mediatek.ygps", "com.mediatek.ygps.YgpsActivity"));
                        activity.startActivity(intent);
                        activity.gpsTestTaps = 0;
                    } else {
                        activity.startActivity(new Intent(activity, OtherSettingsActivity.class));
                    }
                }
                break;
            }
            default: {
                // Any exception from building the URI or starting the viewer is logged under the
                // screen tag instead of escaping the click handler, for example when no app
                // handles the VIEW intent.
                try {
                    Uri uri = activity.buildConfigUri();
                    Intent intent1 = new Intent("android.intent.action.VIEW", uri);
                    intent1.setFlags(268435456);
                    activity.startActivity(intent1);
                } catch (Exception e) {
                    AppUtils.logThrowableWithTag(e, "UserConfigActivity");
                }
                break;
            }
        }
    }
}

/*
 * Receives platform and app broadcasts and handles each one in two steps: a first switch turns the
 * action text into an index, and a second switch runs the handler for that index. A handler posts
 * a model event on MainApplication.eventBus, calls the LorlaNorService held in the service field,
 * or acts on the platform directly through an uninstall, a broadcast or an activity launch. Null
 * or unknown actions do nothing. Any exception a handler throws is logged and swallowed, so
 * onReceive never throws.
 */
package app.pc;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.UserHandle;

import app.model.AccessoryAttachedEvent;
import app.model.AccessoryDetachedEvent;
import app.model.BluetoothOnEvent;
import app.model.HidIapStartEvent;
import app.model.AudioFocusEvent;
import app.model.VideoRotationEvent;
import app.model.LedRefreshEvent;
import app.model.LedShowEvent;
import app.model.NameSizeTime;
import app.model.EventSpecialAudioStop;
import app.model.PcAttachedEvent;
import app.model.RomUpdateEvent;
import app.model.UsbConfiguredEvent;
import app.model.UsbDisconnectedEvent;
import app.model.WifiEnabledEvent;

import app.iap.CallEvent;
import app.iap.CallInfo;
import app.jalbevia.SystemUtils;
import app.util.AppUtils;

import com.alibaba.fastjson.JSON;

import com.alvanor.lanberex.MainApplication;
import com.alvanor.lanberex.cloudconfig.CloudConfigService;
import com.alvanor.lanberex.conn.LorlaNorService;
import com.alvanor.tool.Tool;

import java.io.IOException;

/**
 * Keeps no state between broadcasts other than service; each intent is handled on its own.
 */
public final class PcBroadcastReceiver extends BroadcastReceiver {
    /**
     * Copied into a local for every broadcast; if it is still null, cases 6, 10 and 14 throw when
     * they call it, and the catch in onReceive only logs that.
     */
    public LorlaNorService service;

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        // One try covers every handler, so bad extras or a null service are logged instead of
        // escaping from onReceive.
        try {
            String action = intent.getAction();
            // A null action skips both switches, and the broadcast is ignored.
            if (action != null) {
                // Checked before the switches and ends the whole process at once, so nothing after
                // System.exit runs.
                if (action.equals("android.intent.action.pc.PC_DEBUG_FORCE_STOP")) {
                    System.exit(0);
                    return;
                }
                LorlaNorService lorlaNorService = this.service;
                int actionIndex;
                // The indexes here are local labels that only the second switch reads and nothing
                // sends out; any action not listed gets -1, which reaches the default case and
                // does nothing.
                switch (action) {
                    case "android.intent.action.SCREEN_OFF":
                        actionIndex = 9;
                        break;
                    case "com.alvanor.lanberex.intent.UpdateConfig":
                        actionIndex = 19;
                        break;
                    case "android.hardware.usb.action.USB_DEVICE_DETACHED":
                        actionIndex = 2;
                        break;
                    case "pc.intent.action.REQ_DEVICE_ID":
                        actionIndex = 17;
                        break;
                    case "android.hardware.usb.action.USB_DEVICE_ATTACHED":
                        actionIndex = 1;
                        break;
                    case "android.intent.action.pc.PC_USB_STATE_DISCONNECTED":
                        actionIndex = 4;
                        break;
                    case "android.intent.action.SCREEN_ON":
                        actionIndex = 8;
                        break;
                    case "android.bluetooth.adapter.action.STATE_CHANGED":
                        actionIndex = 21;
                        break;
                    case "android.intent.action.pc.TOP_KEY":
                        actionIndex = 14;
                        break;
                    case "android.intent.action.pc.SCREEN_ORIENTATION_TOGGLE":
                        actionIndex = 12;
                        break;
                    case "android.intent.action.pc.PC_PHONE_CALL_STATE_UPDATE":
                        actionIndex = 7;
                        break;
                    case "android.intent.action.pc.PC_USB_STATE_CONFIGURED":
                        actionIndex = 5;
                        break;
                    case "android.intent.action.pc.SCREEN_ORIENTATION_CHANGE":
                        actionIndex = 13;
                        break;
                    case "android.intent.action.pc.DONE_PREINSTALL":
                        actionIndex = 11;
                        break;
                    case "android.intent.action.pc.PC_HID_IAP_START":
                        actionIndex = 3;
                        break;
                    case "pc.intent.action.pc.requestAudioFocusCalled":
                        actionIndex = 18;
                        break;
                    case "android.intent.action.pc.MAP_BTN":
                        actionIndex = 16;
                        break;
                    case "android.intent.action.pc.MUSIC_BTN":
                        actionIndex = 15;
                        break;
                    case "android.intent.action.pc.PC_ATTACHED":
                        actionIndex = 0;
                        break;
                    case "pc.intent.action.MEDIA_KEY":
                        actionIndex = 6;
                        break;
                    case "android.net.wifi.WIFI_STATE_CHANGED":
                        actionIndex = 20;
                        break;
                    case "org.lineageos.updater.action.FOUND_ROM_UPDATE":
                        actionIndex = 23;
                        break;
                    case "pc.intent.action.FREEFORM_CONTROL":
                        actionIndex = 22;
                        break;
                    case "android.intent.action.ACTION_SHUTDOWN":
                        actionIndex = 10;
                        break;
                    case "pc.intent.action.pc.PC_SPECIAL_AUDIO_START":
                        actionIndex = 24;
                        break;
                    case "pc.intent.action.pc.PC_SPECIAL_AUDIO_STOP":
                        actionIndex = 25;
                        break;
                    default:
                        actionIndex = -1;
                        break;
                }
                // Every case returns right after it acts, so at most one handler runs for a
                // broadcast.
                switch (actionIndex) {
                    case 0:
                        AppUtils.logEntry("PsBroadcastReceiver", "onUsbPcAttached");
                        MainApplication.eventBus.post(new PcAttachedEvent());
                        return;
                    case 1:
                        AppUtils.logDebug("PsBroadcastReceiver", "PC_ACCESSORY_ATTACHED");
                        MainApplication.eventBus.post(new AccessoryAttachedEvent());
                        return;
                    case 2:
                        AppUtils.logDebug("PsBroadcastReceiver", "PC_ACCESSORY_DETACHED");
                        MainApplication.eventBus.post(new AccessoryDetachedEvent());
                        return;
                    case 3:
                        MainApplication.eventBus.post(new HidIapStartEvent());
                        return;
                    case 4:
                        MainApplication.eventBus.post(new UsbDisconnectedEvent());
                        return;
                    case 5:
                        MainApplication.eventBus.post(new UsbConfiguredEvent());
                        return;
                    case 6:
                        // A missing "action" extra gives -1, which is not in the accepted set, so
                        // the key is dropped.
                        int keyCode = intent.getIntExtra("action", -1);
                        // Only these six key codes reach dispatchKeyCode; any other value returns
                        // without effect.
                        if (keyCode == 126 || keyCode == 127 || keyCode == 86 || keyCode == 85 || keyCode == 87 || keyCode == 88) {
                            lorlaNorService.dispatchKeyCode(keyCode);
                            return;
                        }
                        return;
                    case 7:
                        // Status and Direction default to 0 when absent; the three string extras
                        // may be null and go into CallInfo unchanged.
                        CallInfo callInfo = new CallInfo(intent.getStringExtra("RemoteID"), intent.getStringExtra("DisplayName"), intent.getIntExtra("Status", 0), intent.getIntExtra("Direction", 0), intent.getStringExtra("CallUUID"));
                        CallEvent callEvent = new CallEvent();
                        callEvent.call = callInfo;
                        MainApplication.eventBus.post(callEvent);
                        return;
                    case 8:
                        // Screen on posts LedRefreshEvent, while screen off in case 9 posts
                        // LedShowEvent.
                        MainApplication.eventBus.post(new LedRefreshEvent());
                        return;
                    case 9:
                        MainApplication.eventBus.post(new LedShowEvent());
                        return;
                    case 10:
                        lorlaNorService.prepareShutdown();
                        return;
                    case 11:
                        // Once preinstall is done, the okpreinstall package is uninstalled through
                        // the platform PackageInstaller.
                        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
                        PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(1);
                        sessionParams.setAppPackageName("com.alvanor.okpreinstall");
                        try {
                            // The session id serves as the PendingIntent request code; the result
                            // target is a MAIN-action broadcast created with flags 0.
                            int requestCode = packageInstaller.createSession(sessionParams);
                            packageInstaller.uninstall("com.alvanor.okpreinstall", PendingIntent.getBroadcast(context, requestCode, new Intent("android.intent.action.MAIN"), 0).getIntentSender());
                            // The session was made only for its id, the request code.
                            packageInstaller.abandonSession(requestCode);
                            return;
                        } catch (IOException unused) {
                            // If createSession fails, no session exists, so the uninstall is
                            // skipped and there is nothing to abandon.
                            return;
                        }
                    case 12:
                        // Toggles between rotations 3 and 0: any current value other than 3
                        // becomes 3, and 3 becomes 0, so 1 gives 3 and 3 gives 0.
                        int userRotation = SystemUtils.getUserRotation(context);
                        if (userRotation == 0 || userRotation != 3) {
                            userRotation = 3;
                        } else {
                            userRotation = 0;
                        }
                        // The new value is not applied here; it goes out as
                        // SCREEN_ORIENTATION_CHANGE, the action that case 13 handles.
                        context.sendBroadcast(new Intent("android.intent.action.pc.SCREEN_ORIENTATION_CHANGE").putExtra("orientation", userRotation));
                        return;
                    case 13:
                        // A missing extra defaults to 0, which passes the check below, so a
                        // broadcast with no orientation posts rotation 0.
                        int orientation = intent.getIntExtra("orientation", 0);
                        // Values outside 0 to 3 are dropped without an event.
                        if (3 == orientation || 2 == orientation || 1 == orientation || orientation == 0) {
                            MainApplication.eventBus.post(new VideoRotationEvent(orientation));
                            return;
                        }
                        return;
                    case 14:
                        // Only the action value reaches the service, and a missing extra counts as
                        // 1.
                        int keyAction = intent.getIntExtra("action", 1);
                        intent.getIntExtra("repeatCount", 0);
                        lorlaNorService.onKeyTap(keyAction);
                        return;
                    case 15:
                        // The music and map buttons in cases 15 and 16 launch whatever target the
                        // current config names, using the service as the context.
                        SystemUtils.launchAction(lorlaNorService, MainApplication.getConfig(lorlaNorService).getNavMusicPg());
                        return;
                    case 16:
                        SystemUtils.launchAction(lorlaNorService, MainApplication.getConfig(lorlaNorService).getNavMapPg());
                        return;
                    case 17:
                        // The reply goes out on a different action, SEND_DEVICE_ID, through the
                        // service's static postBroadcast.
                        Intent deviceIdIntent = new Intent("pc.intent.action.SEND_DEVICE_ID");
                        Tool.DeviceIdInfo deviceIdInfo = new Tool.DeviceIdInfo();
                        deviceIdInfo.imei = Tool.getIdImei(context);
                        deviceIdInfo.sn = Tool.getIdSn(context);
                        // IMEI and serial are serialized by fastjson into one JSON object, passed
                        // through Tool.base64 and carried as the "data" extra.
                        deviceIdIntent.putExtra("data", Tool.base64(JSON.toJSONString(deviceIdInfo)));
                        LorlaNorService.postBroadcast(deviceIdIntent);
                        return;
                    case 18:
                        AudioFocusEvent focusEvent = new AudioFocusEvent();
                        // durationHint defaults to 0 when absent.
                        focusEvent.value = intent.getIntExtra("durationHint", 0);
                        MainApplication.eventBus.post(focusEvent);
                        return;
                    case 19:
                        // Starts a cloud config sync, with the service as the context.
                        CloudConfigService.startSyncCloudConfig(lorlaNorService);
                        return;
                    case 20:
                        // Posts only when wifi_state is 3; a missing extra defaults to 4 and so
                        // never posts.
                        if (intent.getIntExtra("wifi_state", 4) == 3) {
                            MainApplication.eventBus.post(new WifiEnabledEvent());
                            return;
                        }
                        return;
                    case 21:
                        // A missing state defaults to Integer.MIN_VALUE, so only an explicit 12
                        // posts BluetoothOnEvent.
                        if (intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE) == 12) {
                            MainApplication.eventBus.post(new BluetoothOnEvent());
                            return;
                        }
                        return;
                    case 22:
                        // Launches an app with a windowing mode and bounds that all come from the
                        // extras.
                        String packageName = intent.getStringExtra("packageName");
                        boolean enter = intent.getBooleanExtra("enter", false);
                        int left = intent.getIntExtra("left", 0);
                        int top = intent.getIntExtra("top", 0);
                        int right = intent.getIntExtra("right", 0);
                        int bottom = intent.getIntExtra("bottom", 0);
                        // Without a package name, or without a launch intent for that package, the
                        // request is dropped.
                        if (packageName == null) {
                            return;
                        }
                        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                        if (launchIntent == null) {
                            return;
                        }
                        ActivityOptions options = ActivityOptions.makeBasic();
                        // enter selects windowing mode 5 and anything else selects mode 1; bounds
                        // are set in both cases, and if all four extras are missing they form
                        // Rect(0, 0, 0, 0).
                        if (enter) {
                            options.setLaunchWindowingMode(5);
                        } else {
                            options.setLaunchWindowingMode(1);
                        }
                        options.setLaunchBounds(new Rect(left, top, right, bottom));
                        Bundle bundle = options.toBundle();
                        // 65536 is ORed in, so the flags the launch intent already carries are
                        // kept.
                        launchIntent.setFlags(launchIntent.getFlags() | 65536);
                        // Starts the activity for UserHandle.CURRENT rather than for the
                        // receiver's own user.
                        context.startActivityAsUser(launchIntent, bundle, UserHandle.CURRENT);
                        return;
                    case 23:
                        MainApplication.eventBus.post(new RomUpdateEvent());
                        return;
                    case 24:
                        // A client asks for the car's telephony or speechRecognition audio; the
                        // replies are the PC_SPECIAL_AUDIO_* broadcasts with the same sessionId.
                        NameSizeTime special = new NameSizeTime();
                        special.name = intent.getStringExtra("audioType");
                        // sampleRate defaults to 16000 and sessionId to 0 when absent; the event
                        // is posted only if audioType is present.
                        special.size = intent.getIntExtra("sampleRate", 16000);
                        special.time = intent.getLongExtra("sessionId", 0L);
                        if (special.name != null) {
                            MainApplication.eventBus.post(special);
                        }
                        return;
                    case 25:
                        // The stop event carries none of the intent's extras, including sessionId.
                        MainApplication.eventBus.post(new EventSpecialAudioStop());
                        return;
                    default:
                        return;
                }
            }
        } catch (Exception e) {
            // Exceptions are logged under the PsBroadcastReceiver tag and are not rethrown.
            AppUtils.logThrowableWithTag(e, "PsBroadcastReceiver");
        }
    }
}

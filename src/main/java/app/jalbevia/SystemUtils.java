/*
 * Static helpers that drive device and system settings: display size and density, the default home
 * app, LEDs and a GPIO pin through sysfs files, USB mode through /dev/alvanor, airplane mode,
 * screen power, Wi-Fi tethering, navigation-bar overlays and app launching. Most calls go straight
 * to Android system services, shell commands, system properties or device files, and they swallow
 * or log failures instead of throwing. applyScreenParams hands work to ScreenSizeTask and
 * LauncherSwitchTask threads. setDefaultHome and getHomePackage are the primitives that
 * LauncherSwitchTask builds on.
 */
package app.jalbevia;

import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.om.OverlayInfo;
import android.content.om.OverlayManager;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbPort;
import android.net.ConnectivityManager;
import android.net.TetheringManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;

import io.reactivex.rxjava3.core.Single;
import app.util2.CommonUtilKt;
import app.core2.DispatchHolder;
import shared.ScreenMetrics;
import app.model.IntBoolPair;
import app.model.VoiceAssistantEvent;
import app.cloudconfig.tasks.SetupCallback;
import shell.ShellExecutor;
import usbsession.UsbNdkTool;
import app.util.AppUtils;

import com.alvanor.lanberex.MainApplication;
import com.alvanor.lanberex.conn.LorlaNorService;

import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;

public abstract class SystemUtils {
    /**
     * The LED loops below run a fixed four times, so both path arrays must keep exactly four
     * entries.
     */
    public static final String greenLedPaths[] = {"/sys/class/leds/green1", "/sys/class/leds/green2", "/sys/class/leds/green3", "/sys/class/leds/green4"};
    /**
     * The mt6370_pmu_led2 entry gets its own brightness and trigger values in setLedsBright and
     * resetLeds.
     */
    public static final String redLedPaths[] = {"/sys/class/leds/red1", "/sys/class/leds/red2", "/sys/class/leds/red3", "/sys/class/leds/mt6370_pmu_led2"};

    /**
     * Density is compared in dots per inch as the factor times 160, so a factor of 1.5 matches
     * 240. The shell commands and the ScreenSizeTask poller run only when width, height or density
     * differs.
     */
    public static void applyScreenParams(final Context ctx, final int width, int height, final int density) {
        ScreenMetrics screenMetrics = CommonUtilKt.readScreenMetrics(ctx);
        if (screenMetrics.width != width || screenMetrics.height != height || ((int) (screenMetrics.density * 160.0f)) != density) {
            ShellExecutor.run(String.format("wm size %dx%d\nwm density %d", Integer.valueOf(height), Integer.valueOf(width), Integer.valueOf(density)));
            new Thread(new ScreenSizeTask(ctx, width, height, density)).start();
        } else {
            AppUtils.logDebug("SystemCall", "NoNeed To Change ScreenParam");
        }
        // The launcher restore runs on every call, even when no screen change was needed.
        new Thread(new LauncherSwitchTask(ctx, 1)).start();
    }

    /**
     * Splits at the first slash: "com.example.app/.MainActivity" gives package "com.example.app"
     * and class ".MainActivity". Returns null for null input, for input without a slash, or after
     * a logged exception.
     */
    public static ComponentName toComponentName(String pathStr) {
        try {
            if (pathStr != null && pathStr.contains("/")) {
                String packageName = pathStr.substring(0, pathStr.indexOf("/"));
                String className = pathStr.substring(pathStr.indexOf("/") + 1);
                return new ComponentName(packageName, className);
            }
        } catch (Exception e) {
            AppUtils.logThrowableWithTag(e, "SystemCall");
        }
        return null;
    }

    /**
     * Writes "out 88 1" or "out 88 0" to the pin-control file. An IOException on open or write is
     * ignored, so a failed write goes unnoticed.
     */
    public static void setGpio88(boolean state) {
        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter("/sys/devices/platform/1000b000.pinctrl/mt_gpio");
            fileWriter.write("out 88 ".concat(state ? "1" : "0"));
            fileWriter.flush();
        } catch (IOException ignored) {
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static void setAirplaneMode(Context context, boolean airplaneMode) {
        // Only a stored value of 1 counts as on. Nothing is written or broadcast when the
        // requested state already matches.
        if (airplaneMode != (Settings.Global.getInt(context.getContentResolver(), "airplane_mode_on", 0) == 1)) {
            Settings.Global.putInt(context.getContentResolver(), "airplane_mode_on", airplaneMode ? 1 : 0);
            Intent intent = new Intent("android.intent.action.AIRPLANE_MODE");
            intent.putExtra("state", airplaneMode);
            LorlaNorService.postBroadcast(intent);
        }
    }

    /**
     * Every port whose supported-mode mask has either of its two low bits set overwrites the
     * result, so the last such port from getPorts decides. With no such port it returns false.
     */
    public static boolean isUsbConnected(Context context) {
        boolean isConnected = false;
        for (UsbPort usbPort : ((UsbManager) context.getSystemService("usb")).getPorts()) {
            if ((usbPort.getSupportedModes() & 3) != 0) {
                isConnected = usbPort.getStatus().isConnected();
            }
        }
        return isConnected;
    }

    public static int getUserRotation(Context context) {
        int rotation;
        try {
            rotation = Settings.System.getInt(context.getContentResolver(), "user_rotation");
        } catch (Settings.SettingNotFoundException e) {
            // A missing setting reads as 3, which LauncherSwitchTask's restore path treats as
            // already at its target rotation.
            rotation = 3;
        }
        return rotation;
    }

    public static void setLedsBright() {
        String[] paths = redLedPaths;
        for (int i = 0; i < 4; i++) {
            String path = paths[i];
            if (path.contains("mt6370_pmu_led2")) {
                app.util3.AppUtils.writeTextFile(path.concat("/brightness"), "6");
            } else {
                app.util3.AppUtils.writeTextFile(path.concat("/brightness"), "255");
            }
        }
    }

    /**
     * Subscribers on the application event bus receive the display index as intValue and its on or
     * off state as boolValue.
     */
    public static void postDisplayEvent(int displayIndex, boolean displayOn) {
        IntBoolPair event = new IntBoolPair();
        event.intValue = displayIndex;
        event.boolValue = displayOn;
        MainApplication.eventBus.post(event);
    }

    public static void setDefaultHome(Context context, String launcherPackage) {
        Intent intent = new Intent();
        PackageManager packageManager = context.getPackageManager();
        intent.addCategory("android.intent.category.HOME");
        intent.setAction("android.intent.action.MAIN");
        // Every activity answering HOME goes into the set passed to addPreferredActivity. The one
        // from launcherPackage becomes preferred, and the last match wins if that package has
        // several.
        List<ResolveInfo> homeActivities = packageManager.queryIntentActivities(intent, 0);
        int size = homeActivities.size();
        ComponentName homeComponent = null;
        ComponentName[] homeSet = new ComponentName[size];
        IntentFilter homeFilter = new IntentFilter("android.intent.action.MAIN");
        homeFilter.addCategory("android.intent.category.HOME");
        homeFilter.addCategory("android.intent.category.DEFAULT");
        for (int i = 0; i < size; i++) {
            ResolveInfo resolveInfo = homeActivities.get(i);
            homeSet[i] = new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
            AppUtils.logDebug("SystemCall", String.format("FoundHomeActivity pgName:%s className:%s", resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
            if (launcherPackage.equals(resolveInfo.activityInfo.packageName)) {
                homeComponent = new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
            }
        }
        // If launcherPackage has no HOME activity, the current preference is left unchanged.
        if (homeComponent == null) {
            return;
        }
        packageManager.addPreferredActivity(homeFilter, IntentFilter.MATCH_CATEGORY_EMPTY, homeSet, homeComponent);
    }

    public static String getHomePackage(Context ctx) {
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.HOME");
        ResolveInfo resolveInfo = ctx.getPackageManager().resolveActivity(intent, 0);
        // Returns an empty string, never null, when nothing resolves, so callers can call equals
        // on the result directly.
        return (resolveInfo == null || resolveInfo.activityInfo == null) ? "" : resolveInfo.activityInfo.packageName;
    }

    public static void launchTwoActivities(LorlaNorService context, String componentOne, String componentTwo) {
        try {
            ActivityOptions options = ActivityOptions.makeBasic();
            // Launch in split-screen windowing mode when the hidden API is available
            try {
                ActivityOptions.class.getMethod("setLaunchWindowingMode", Integer.TYPE).invoke(options, 3);
            } catch (Exception e) {
                AppUtils.logThrowableWithTag(e, "SystemCall");
            }
            // Both launches share one options bundle, so both request the same windowing mode.
            Bundle bundle = options.toBundle();
            Intent firstIntent = new Intent();
            // 268435456 is FLAG_ACTIVITY_NEW_TASK and 4096 is FLAG_ACTIVITY_MULTIPLE_TASK; the
            // second intent sets the same pair.
            firstIntent.addFlags(268435456);
            firstIntent.addFlags(4096);
            firstIntent.setComponent(toComponentName(componentOne));
            context.startActivity(firstIntent, bundle);
            Intent secondIntent = new Intent();
            secondIntent.addFlags(268435456);
            secondIntent.addFlags(4096);
            secondIntent.setComponent(toComponentName(componentTwo));
            context.startActivity(secondIntent, bundle);
        } catch (Exception e) {
            AppUtils.logDebug("SystemCall", e.getMessage());
        }
    }

    public static String getWlanIp() {
        InetAddress inetAddress = null;
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                // Every interface whose name ends in wlan0 is checked. The break leaves only the
                // address loop, so a later matching interface can replace an earlier result.
                if (networkInterface.getName().endsWith("wlan0")) {
                    Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                    while (inetAddresses.hasMoreElements()) {
                        InetAddress candidate = inetAddresses.nextElement();
                        if (candidate != null && (candidate instanceof Inet4Address)) {
                            inetAddress = candidate;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.logThrowableWithTag(e, "SystemCall");
        }
        if (inetAddress != null) {
            return inetAddress.getHostAddress();
        }
        // Null means no IPv4 address was found or the enumeration failed.
        return null;
    }

    /**
     * Returns -1 when the node cannot be opened or read, or when the read returns no bytes.
     */
    public static int readDeviceValue() {
        int value = -1;
        RandomAccessFile randomAccessFile = null;
        try {
            randomAccessFile = new RandomAccessFile(DevicePaths.path("/dev/alvanor"), "r");
            byte[] buffer = new byte[16];
            int read = randomAccessFile.read(buffer);
            if (read > 0) {
                // Bytes are combined little-endian into an int
                int result = 0;
                for (int i = 0; i < read; i++) {
                    // Byte i lands at bit 8*i, so reading 0x34 then 0x12 gives 0x1234.
                    result |= (buffer[i] & 255) << (i * 8);
                }
                value = result;
            }
        } catch (IOException e) {
            AppUtils.logThrowableWithTag(e, "SystemCall");
        } finally {
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException e) {
                    AppUtils.logThrowableWithTag(e, "SystemCall");
                }
            }
        }
        return value;
    }

    public static void setUsbMode(int usbMode, Context context) {
        if (((MainApplication) context.getApplicationContext()).isDebugConfig()) {
            AppUtils.logDebug("SystemCall", androidx.activity.result.Strings.concat("tum:", usbMode));
        }
        // Modes 0, 1 and 2 write "usbmode,1," followed by that mode and a newline to /dev/alvanor;
        // any other value writes nothing.
        switch (usbMode) {
            case 0:
                app.util3.AppUtils.writeTextFile("/dev/alvanor", "usbmode,1,0\n");
                break;
            case 1:
                app.util3.AppUtils.writeTextFile("/dev/alvanor", "usbmode,1,1\n");
                break;
            case 2:
                app.util3.AppUtils.writeTextFile("/dev/alvanor", "usbmode,1,2\n");
                break;
        }
    }

    public static void setUsbPcCall(boolean usbPcCall) {
        AppUtils.logDebug("SystemCall", "t u g:" + usbPcCall);
        if (usbPcCall) {
            SystemProperties.set("vendor.pc.pccall", "udc1");
        } else {
            SystemProperties.set("vendor.pc.pccall", "udc0");
        }
    }

    public static void launchAction(Context context, String action) {
        // Null or empty actions do nothing. Three fixed keywords are handled first:
        // start_voice_assistant posts a VoiceAssistantEvent, and each minus-screen keyword
        // broadcasts the shared toggle action with that keyword as aim.
        if (action != null && !action.equals("")) {
            if (action.equals("start_voice_assistant")) {
                MainApplication.eventBus.post(new VoiceAssistantEvent());
                return;
            }
            if (action.equals("minusscreen_toggle_app")) {
                Intent intent = new Intent("pc.intent.action.pc.MINUS_SCREEN_TOGGLE_ACTION");
                intent.putExtra("aim", "minusscreen_toggle_app");
                context.sendBroadcast(intent);
                return;
            }
            if (action.equals("minusscreen_toggle_view")) {
                Intent intent = new Intent("pc.intent.action.pc.MINUS_SCREEN_TOGGLE_ACTION");
                intent.putExtra("aim", "minusscreen_toggle_view");
                context.sendBroadcast(intent);
                return;
            }
            if (action.equals("minusscreen_full_screen_toggle_app")) {
                Intent intent = new Intent("pc.intent.action.pc.MINUS_SCREEN_TOGGLE_ACTION");
                intent.putExtra("aim", "minusscreen_full_screen_toggle_app");
                context.sendBroadcast(intent);
                return;
            }
            String pkgName = action;
            String className = null;
            // Any other action is an app target. "com.example.app/.Main" is split at the first
            // slash into package and class, while a bare package name leaves className null.
            if (action.contains("/")) {
                pkgName = action.substring(0, action.indexOf("/"));
                className = action.substring(action.indexOf("/") + 1, action.length());
            }
            if (className != null) {
                try {
                    Intent componentIntent = new Intent();
                    componentIntent.setFlags(268435456);
                    componentIntent.setComponent(new ComponentName(pkgName, className));
                    context.startActivity(componentIntent);
                    return;
                } catch (Exception ignored) {
                }
            }
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
            if (launchIntent == null) {
                return;
            }
            context.startActivity(launchIntent);
        }
    }

    public static void setScreenInteractive(Context context, boolean value) {
        PowerManager power = (PowerManager) context.getSystemService("power");
        // Nothing happens when the screen is already in the requested state. Waking passes reason
        // code 1 and an empty details string.
        if (power.isInteractive() != value) {
            if (value) {
                power.wakeUp(SystemClock.uptimeMillis(), 1, "");
            } else {
                power.goToSleep(SystemClock.uptimeMillis());
            }
        }
    }

    public static void startConnectChain(final LorlaNorService ctx) {
        // Both steps share the same holder array
        UsbNdkTool[] tools = {null};
        // SetupCallback is attached with doFinally, so it runs once the Single succeeds, fails or
        // is disposed.
        Single.create(new DispatchHolder(17, tools, ctx)).doFinally(new SetupCallback(2, tools, ctx))
                .subscribe(new androidx.constraintlayout.core.state.LoggingConsumer(12), new androidx.constraintlayout.core.state.LoggingConsumer(13));
    }

    public static void setNavBarOverlay(Context ctx, int mode, int order) {
        try {
            // Overlays change only when MainApplication.isLineageNotAboveOne returns true;
            // otherwise the call does nothing.
            if (MainApplication.isLineageNotAboveOne()) {
                // An order outside 0 to 9 becomes 5, so mode 0 with order 12 selects the
                // threebutton5 overlay. Any mode other than 0 selects the gestural package and
                // ignores order.
                if (order < 0 || order > 9) {
                    order = 5;
                }
                String overlayPackage = mode == 0 ? "com.android.internal.systemui.navbar.threebutton" + order : "com.alvanor.gestural.cpbox";
                OverlayManager overlayManager = (OverlayManager) ctx.getSystemService("overlay");
                UserHandle userHandle = UserHandle.CURRENT;
                OverlayInfo overlayInfo = overlayManager.getOverlayInfo(overlayPackage, userHandle);
                // An overlay that is missing or already enabled is left alone. Enabling is
                // exclusive, so other overlays in its category are turned off. Any error is
                // swallowed.
                if (overlayInfo != null && !overlayInfo.isEnabled()) {
                    overlayManager.setEnabledExclusiveInCategory(overlayPackage, userHandle);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    public static void resetLeds() {
        String[] paths = redLedPaths;
        // Triggers are written first: the mt6370_pmu_led2 entry gets cc_mode and the other red
        // LEDs get none. Green LED triggers are not touched.
        for (int i = 0; i < 4; i++) {
            String path = paths[i];
            if (path.contains("mt6370_pmu_led2")) {
                app.util3.AppUtils.writeTextFile(path.concat("/trigger"), "cc_mode");
            } else {
                app.util3.AppUtils.writeTextFile(path.concat("/trigger"), "none");
            }
        }
        String[] redPaths = redLedPaths;
        for (int i = 0; i < 4; i++) {
            app.util3.AppUtils.writeTextFile(redPaths[i] + "/brightness", "0");
        }
        String[] greenPaths = greenLedPaths;
        for (int i = 0; i < 4; i++) {
            app.util3.AppUtils.writeTextFile(greenPaths[i] + "/brightness", "0");
        }
    }

    public static void setGreenLedsOn() {
        // Resetting first turns every red and green LED off, so only the four green ones end up at
        // 255.
        resetLeds();
        String[] paths = greenLedPaths;
        for (int i = 0; i < 4; i++) {
            app.util3.AppUtils.writeTextFile(paths[i] + "/brightness", "255");
        }
    }

    public static void setWifiAp(Context context, boolean enable) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
        try {
            if (enable) {
                // Type 0 is ConnectivityManager.TETHERING_WIFI, and true asks for the provisioning
                // UI. WifiApCallback only logs the outcome.
                connectivityManager.startTethering(0, true, new WifiApCallback());
            } else if (Build.VERSION.SDK_INT >= 30) {
                TetheringManager tetheringManager = (TetheringManager) context.getSystemService("tethering");
                if (tetheringManager.isTetheringSupported()) {
                    tetheringManager.stopTethering(0);
                }
            }
        } catch (Throwable e) {
            AppUtils.logThrowable("SystemCall", e);
        }
    }
}

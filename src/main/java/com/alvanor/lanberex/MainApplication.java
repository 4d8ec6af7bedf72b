/*
 * Everything shared hangs off the Application object. getConfig, getLocalConfig and getUserInfo
 * cast any context to it and build one copy each on first use, under the application's lock. Each
 * wires in an observer that writes edits back to AlvanorDataProvider, and for Config and UserInfo
 * a ContentObserver that pulls provider changes in. onCreate loads the native library, sets the
 * SDK credentials and logging, then caches the device addresses and IMEI; the IMEI write goes
 * through getLocalConfig. The static fields are filled when the class loads, before any instance
 * exists.
 */
package com.alvanor.lanberex;

import android.app.Application;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.alvanor.tool.Tool;

import org.greenrobot.eventbus.EventBus;

import app.lanberex.AppCallback;
import app.lanberex.DataProviderHelper;
import app.lanberex.UserInfoRecord;
import app.sls.CloudCredentials;
import app.util.AppUtils;

/**
 * The application: the one event bus; the Config, LocalConfig and UserInfo that the whole app
 * shares, loaded from AlvanorDataProvider, saved back when they change and refreshed when the
 * provider changes; the Lineage and debug flags; the native library behind SR and CE.
 */
public class MainApplication extends Application {
    /**
     * EventBus.getDefault returns the process-wide bus, so this field shares its subscribers with
     * every other getDefault caller.
     */
    public static EventBus eventBus = EventBus.getDefault();

    /**
     * The ROM's Lineage build version, null when the property is absent or not a number. Read
     * when the class loads, because AlvanorDataProvider.onCreate asks for it before onCreate here.
     */
    @Nullable
    public static Float lineageBuildVersion = readLineageBuildVersion();

    /**
     * Serial, IMEI or ANDROID_ID (Tool.getDeviceId), set in onCreate; may stay null.
     */
    @Nullable
    public static String deviceId;

    /**
     * The shared copies, one set per application (loaded on first use).
     */
    private Config config;
    /**
     * These three fields are read and written only inside synchronized (app) in the getters below.
     */
    private LocalConfig localConfig;
    private UserInfo userInfo;

    @Override
    public void onCreate() {
        super.onCreate();
        // Under Robolectric the call is a no-op (robolectric.properties instruments this class)
        // and ShadowSR/ShadowCE stand for the library.
        System.loadLibrary("encrypter");
        // deviceId is read before the credentials are built, so credentials.source gets it; it may
        // still be null.
        deviceId = Tool.getDeviceId(this);
        CloudCredentials credentials = new CloudCredentials();
        credentials.debugCheck = new AppCallback(0, this);
        credentials.logLevelPolicy = new AppCallback(1, this);
        credentials.source = deviceId;
        credentials.productModel = Build.MODEL;
        AppUtils.setSdkConfig(credentials);
        AppUtils.initLogging(this);
        // nothing else fills these; DeviceInfoUploader sends them (and needs the wifi address) to
        // register the device
        app.util3.AppUtils.cacheWifiAddr(this);
        app.util3.AppUtils.cacheBluetoothAddr(this);
        String imei = Tool.getIdImei(this);
        if (imei != null) {
            // getLocalConfig loads the object on first use, so this call may be the one that reads
            // the provider.
            getLocalConfig(this).setImei(imei);
        }
    }

    @Nullable
    private static Float readLineageBuildVersion() {
        String value = Tool.systemPropertiesGet("ro.lineage.build.version");
        try {
            // Example: "18.1" gives 18.1f. Null or "" gives null without parsing, and text such as
            // "abc" gives null through the catch.
            return value == null || value.isEmpty() ? null : Float.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static boolean isLineageAboveOne() {
        // Both checks are false when the version is null, so a ROM without the property is neither
        // above one nor at or below it. A version of 1.0 counts as not above one.
        return lineageBuildVersion != null && lineageBuildVersion > 1;
    }

    public static boolean isLineageNotAboveOne() {
        return lineageBuildVersion != null && lineageBuildVersion <= 1;
    }

    /**
     * Edits are saved to the provider; a sync from the provider (Config.syncing set) is not
     * written back.
     */
    public static Config getConfig(Context context) {
        final MainApplication app = (MainApplication) context.getApplicationContext();
        // Locking the application makes concurrent first calls load only once. All three getters
        // share this lock, so a slow provider read in one getter blocks the others.
        synchronized (app) {
            if (app.config == null) {
                // The whole Config is parsed from the provider row's JSON. The observer is added
                // only after parsing, so setter calls made during the parse save nothing.
                final Config config = (Config) JSON.parseObject(DataProviderHelper.getConfigRecord(app).config, Config.class);
                config.addObserver((o, arg) -> {
                    // Skipping saves during a sync keeps data just read from the provider from
                    // being written straight back to it.
                    if (!config.getSyncing().get()) {
                        DataProviderHelper.saveConfig(app, config);
                    }
                });
                // With notifyForDescendants false, only changes reported for exactly this URI
                // reach the observer. The ContentObserver has no handler, so onChange runs
                // directly on the thread that delivers the change.
                app.getContentResolver().registerContentObserver(Uri.parse("content://com.alvanor.data.provider/config"), false, new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        // The same Config instance is updated in place, so anyone holding the
                        // object returned earlier sees the new values.
                        config.syncFromConfigModel(DataProviderHelper.getConfigRecord(app));
                    }
                });
                app.config = config;
            }
            return app.config;
        }
    }

    public static LocalConfig getLocalConfig(Context context) {
        final MainApplication app = (MainApplication) context.getApplicationContext();
        synchronized (app) {
            if (app.localConfig == null) {
                final LocalConfig localConfig = (LocalConfig) JSON.parseObject(DataProviderHelper.getLocalConfigRecord(app).localConfig, LocalConfig.class);
                // Unlike Config, there is no syncing check here and no provider observer is
                // registered, so every notification triggers a save.
                localConfig.addObserver((o, arg) -> DataProviderHelper.saveLocalConfig(app, localConfig));
                app.localConfig = localConfig;
            }
            return app.localConfig;
        }
    }

    /**
     * UserInfo saves itself on login, logout and status changes; here it is only refreshed when
     * the provider's userinfo row changes.
     */
    public static UserInfo getUserInfo(Context context) {
        final MainApplication app = (MainApplication) context.getApplicationContext();
        synchronized (app) {
            if (app.userInfo == null) {
                UserInfoRecord record = DataProviderHelper.getUserInfoRecord(app);
                // Built from the record's fields rather than from parsed JSON, and no Observable
                // observer is attached here.
                final UserInfo userInfo = new UserInfo(record.uid, record.token, record.did, record.extraInfo);
                app.getContentResolver().registerContentObserver(Uri.parse("content://com.alvanor.data.provider/userinfo"), false, new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        userInfo.syncFromConfigModel(DataProviderHelper.getUserInfoRecord(app));
                    }
                });
                app.userInfo = userInfo;
            }
            return app.userInfo;
        }
    }

    /**
     * The debug switch of Config (OtherSettingsActivity's console switch), under each name the
     * callers use.
     */
    public static boolean isDebugMode(Context context) {
        // Each call goes through getConfig, so the first call may load Config from the provider
        // under the lock.
        return getConfig(context).isDebugMode();
    }

    public static boolean isDebugEnabled(Context context) {
        return isDebugMode(context);
    }

    public static boolean isLoggingEnabled(Context context) {
        return isDebugMode(context);
    }

    /**
     * The instance forms pass the application itself as the context.
     */
    public boolean isDebugMode() {
        return isDebugMode(this);
    }

    public boolean isDebug() {
        return isDebugMode(this);
    }

    public boolean isDebugConfig() {
        return isDebugMode(this);
    }
}

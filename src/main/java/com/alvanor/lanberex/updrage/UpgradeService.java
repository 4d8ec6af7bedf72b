package com.alvanor.lanberex.updrage;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.alibaba.fastjson.JSONObject;

import app.update.UpdateCheckRetry;
import app.update.UpdateCheckHandler;
import app.update.UpdateCheckErrorHandler;
import app.update.UpdateResponseHandler;

import app.util3.AppUtils;

import com.alvanor.lanberex.MainApplication;
import com.alvanor.tool.encrypter.SR;

import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import okhttp3.RequestBody;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import app.scheduler.SchedulerInit;

import app.handlers.GenericTask;

import app.device.BackendApi;

import app.lanberex.TrackInfo;

public class UpgradeService extends Service {

    public static final int idleState = 0;

    public String updateDirPath = null;

    public final AtomicBoolean checkRunning = new AtomicBoolean(false);

    @Override
    public final IBinder onBind(final Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public final int onStartCommand(final Intent intent, int flags, int startId) {
        String aim;
        if (intent != null && (aim = intent.getStringExtra("aim")) != null && !aim.contentEquals("")) {
            if (aim.equals("pc.intent.action.UPGRADE_CHECK")) {
                final boolean withNotify = intent.getBooleanExtra("withNotify", false);
                // Only one update check runs at a time; a request arriving while the flag is set
                // does nothing.
                if (checkRunning.compareAndSet(false, true)) {
                    boolean isAlertVisible = MainApplication.getConfig(this).isUpdateAlert();
                    final File dir = new File(getUpdateDir());
                    // A plain file occupying the directory path is removed so mkdirs can create
                    // the directory.
                    if (dir.exists() && !dir.isDirectory()) {
                        dir.delete();
                    }
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    File[] cachedFiles = dir.listFiles();
                    if (cachedFiles != null) {
                        PackageManager pm = getPackageManager();
                        for (final File f : cachedFiles) {
                            String absPath = f.getAbsolutePath();
                            // Keeps only .apk files whose name contains "_", that parse as a
                            // package, and whose versionCode is above 401631, the value sent below
                            // as "versionCode". Everything else in the directory is deleted.
                            if (absPath.endsWith(".apk") && absPath.indexOf("_") != -1) {
                                PackageInfo pi = pm.getPackageArchiveInfo(absPath, 0);
                                if (pi == null) {
                                    f.delete();
                                } else if (401631 >= pi.versionCode) {
                                    f.delete();
                                }
                            } else {
                                f.delete();
                            }
                        }
                    }
                    final TrackInfo deviceInfo = BackendApi.buildDeviceInfo();
                    final MainApplication application = (MainApplication) getApplicationContext();
                    final JSONObject builder = new JSONObject(false);
                    builder.put("pgname", "com.alvanor.lanberex");
                    builder.put("country", Locale.getDefault().getCountry());
                    builder.put("debug", application.isDebug());
                    builder.put("dname", deviceInfo.title);
                    builder.put("language", Locale.getDefault().getLanguage());
                    builder.put("versionCode", 401631);
                    builder.put("romVersion", deviceInfo.duration);
                    builder.put("buildVariant", deviceInfo.artist);
                    String product = "unknow_product";
                    if (MainApplication.isLineageAboveOne()) {
                        product = "alvanor_lineage";
                    } else if (MainApplication.isLineageNotAboveOne()) {
                        product = "alvanor_box_v1";
                    }
                    builder.put("product", product);
                    builder.put("sign", SR.z2());
                    builder.put("era", 1);
                    final String requestJson = builder.toJSONString();
                    final Single request = BackendApi.createApiService()
                            .checkVersion(RequestBody.create(requestJson, BackendApi.jsonMediaType))
                            .subscribeOn(Schedulers.io());
                    final Single withResponse = request.flatMap(new UpdateResponseHandler(this, withNotify));
                    final Single observable = withResponse.doOnError(new GenericTask(28, this))
                            .retryWhen(new UpdateCheckRetry(withNotify, 0));
                    final Scheduler mainScheduler = SchedulerInit.scheduler;
                    // Fails fast with a named NPE instead of subscribing with no scheduler.
                    if (mainScheduler == null) {
                        throw new NullPointerException("scheduler == null");
                    }
                    observable.observeOn(mainScheduler).subscribe(new UpdateCheckHandler(this, withNotify, isAlertVisible), new UpdateCheckErrorHandler(this, withNotify));
                }
            } else if (aim.equals("pc.intent.action.CLEAR_LOCAL_UPDATE_APKS")) {
                final File dir = new File(getUpdateDir());
                if (dir.exists() && dir.isDirectory()) {
                    File[] allFiles = dir.listFiles();
                    if (allFiles != null) {
                        for (final File f : allFiles) {
                            AppUtils.deleteQuietly(f);
                        }
                    }
                }
            }
        }
        // Both aims are handled inline; the returned start mode comes from the base Service.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The path is computed once and cached. The cache directory is preferred; the external files
     * directory is used only if resolving the cache path threw.
     */
    public final String getUpdateDir() {
        if (this.updateDirPath != null) {
            return this.updateDirPath;
        } else {
            try {
                this.updateDirPath = getCacheDir().getAbsolutePath();
                this.updateDirPath = this.updateDirPath + "/appupdate";
            } catch (Exception exception) {
                app.util.AppUtils.logThrowableWithTag(exception, "UpgradeService");
            }
            if (this.updateDirPath == null) {
                this.updateDirPath = getExternalFilesDir("appupdate").getAbsolutePath();
            }
            return this.updateDirPath;
        }
    }
}

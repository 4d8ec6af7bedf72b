/*
 * Runs background sync jobs chosen by the "aim" string extra of the start intent: a cloud config
 * upload, a service status sync (with a separate guest path), and a followUs request. Each job has
 * its own AtomicBoolean, so a request that arrives while the same job is flagged busy is dropped.
 * The flags are public, and this class itself resets only cloudConfigSyncing, on the signed-out
 * path. Requests go through BackendApi's API service on SchedulerHolder.secondaryScheduler, and
 * results and errors go to callback objects built from the service and a numeric code.
 */
package com.alvanor.lanberex.cloudconfig;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import app.device.BackendApi;
import callback.ActionCallback;
import app.cloudconfig.tasks.CloudConfigSyncTask;
import app.cloudconfig.tasks.CloudConfigUploader;
import app.cloudconfig.tasks.LocalConfigPushCallback;
import app.cloudconfig.tasks.LoginRetryFunction;
import com.alvanor.lanberex.MainApplication;
import com.alvanor.lanberex.UserInfo;
import com.alvanor.backendapi.okcaros.model.ServerStatus;
import com.alvanor.tool.encrypter.SR;
import app.util2.CommonUtilKt;
import com.alibaba.fastjson.JSONObject;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.core.Single;
import app.registry.SchedulerHolder;
import model.reflect.TaskHolder;
import okhttp3.RequestBody;

import java.util.concurrent.atomic.AtomicBoolean;

public class CloudConfigService extends Service {
  /** Read by the sync tasks as their log/request code. */
  public static final int SYNC_CLOUD_CONFIG_CODE = 1;

  /**
   * Per-job in-flight guards, each claimed with compareAndSet(false, true) before its request
   * starts.
   */
  public final AtomicBoolean cloudConfigSyncing = new AtomicBoolean(false);
  public final AtomicBoolean serviceStatusSyncing = new AtomicBoolean(false);
  public final AtomicBoolean guestStatusSyncing = new AtomicBoolean(false);
  public final AtomicBoolean followUsSyncing = new AtomicBoolean(false);

  /**
   * Requests a cloud config sync; onStartCommand ignores repeat requests while the guard is set.
   */
  public static void startSyncCloudConfig(Context ctx) {
    Intent syncIntent = new Intent(ctx, CloudConfigService.class);
    syncIntent.putExtra("aim", "com.alvanor.lanberex.CloudConfigService.ActionSyncCloudConfig");
    ctx.startService(syncIntent);
  }

  /**
   * Requests a service status sync; signed-out users are sent down the guest path instead.
   */
  public static void startSyncServiceStatus(Context ctx) {
    Intent syncIntent = new Intent(ctx, CloudConfigService.class);
    syncIntent.putExtra("aim", "com.alvanor.lanberex.CloudConfigService.ActionSyncServiceStatus");
    ctx.startService(syncIntent);
  }

  public CloudConfigService() {
  }

  @Override
  public final IBinder onBind(Intent intent) {
    throw new UnsupportedOperationException("Not yet implemented");
  }

  @Override
  public final void onCreate() {
    super.onCreate();
  }

  @Override
  public final int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent, or one without an aim, gets only the default handling.
    if (intent != null) {
      UserInfo info;
      String aim = intent.getStringExtra("aim");
      if (aim == null) {
        return super.onStartCommand(intent, flags, startId);
      }

      switch (aim) {
        case "com.alvanor.lanberex.CloudConfigService.ActionSyncCloudConfig":
          if (!cloudConfigSyncing.compareAndSet(false, true)) {
            break;
          }

          // The server status request is sent even when the user is signed out, and it does not
          // touch cloudConfigSyncing.
          Single<ServerStatus> serverStatusRequest = BackendApi.createApiService().serverStatus();
          Scheduler scheduler = SchedulerHolder.secondaryScheduler;
          serverStatusRequest.subscribeOn(scheduler)
              .subscribe(new ActionCallback(11), new ActionCallback(12));

          info = MainApplication.getUserInfo(this);
          // No upload for guests, so the guard is released here because no upload chain is
          // started.
          if (!info.isLoginIn()) {
            cloudConfigSyncing.set(false);
            break;
          }
          CloudConfigUploader uploader = new CloudConfigUploader(this, info);
          // retryWhen hands each failure to LoginRetryFunction with the current user info; success
          // goes to task code 2, and the final error goes to code 3.
          Single.create(uploader).subscribeOn(scheduler)
              .retryWhen(new LoginRetryFunction(info, 0))
              .subscribe(new CloudConfigSyncTask(this, 2), new CloudConfigSyncTask(this, 3));
          break;

        case "com.alvanor.lanberex.CloudConfigService.ActionSyncServiceStatus":
          info = MainApplication.getUserInfo(this);
          if (!info.isLoginIn()) {
            // Guests have their own guard, so guest and signed-in status syncs are tracked apart.
            if (!guestStatusSyncing.compareAndSet(false, true)) {
              break;
            }
            // The stored "ttd" int (0 if absent) is sent as "td", with did -1 and the SR.z2()
            // value as "sign".
            int guestTimestamp = CommonUtilKt.getEncryptedPrefs(this).getInt("ttd", 0);
            JSONObject guestJson = new JSONObject(false);
            guestJson.put("did", -1);
            guestJson.put("sign", SR.z2());
            guestJson.put("td", guestTimestamp);
            RequestBody guestPayload = RequestBody.create(guestJson.toJSONString(), BackendApi.jsonMediaType);

            Single guestChain = BackendApi.createApiService().syncCloudConfig(guestPayload)
                .subscribeOn(SchedulerHolder.secondaryScheduler)
                .map(new ActionCallback(13));
            // doFinally runs task code 6 whether the chain succeeds or fails.
            guestChain.doFinally(new CloudConfigSyncTask(this, 6))
                .subscribe(new ActionCallback(14), new ActionCallback(15));
            break;
          }
          if (!serviceStatusSyncing.compareAndSet(false, true)) {
            break;
          }
          // The same two-slot array goes to both TaskHolder stages, so each can see what the other
          // writes into it.
          String[] logParams = {"", ""};

          //同步服务状态
          int timestamp = CommonUtilKt.getEncryptedPrefs(this).getInt("ttd", 0);
          // Same payload shape as the guest request, but with the user's real device id.
          JSONObject statusJson = new JSONObject(false);
          statusJson.put("did", info.getDid());
          statusJson.put("sign", SR.z2());
          statusJson.put("td", timestamp);
          RequestBody payload = RequestBody.create(statusJson.toJSONString(), BackendApi.jsonMediaType);
          // Signed-in requests carry the token as a Bearer Authorization value.
          Single serviceStatusRequest = BackendApi.createApiService().syncServiceStatus(info.getTokenBear(), payload)
              .subscribeOn(SchedulerHolder.secondaryScheduler);
          // The flatMap stage receives the user info and the timestamp that was sent, and its
          // result then passes through a map stage with code 13.
          Single handledStatus = serviceStatusRequest.flatMap(new TaskHolder(this, logParams, info, timestamp));
          Single loggedStatus = handledStatus.map(new app.core.TaskHolder(13, this, logParams));
          // doOnError runs LocalConfigPushCallback before the error reaches task code 5; a success
          // passes through ActionCallback 10 and then task code 4.
          loggedStatus.doOnError(new LocalConfigPushCallback(this, 3))
              .map(new ActionCallback(10))
              .subscribe(new CloudConfigSyncTask(this, 4), new CloudConfigSyncTask(this, 5));
          break;

        case "com.alvanor.lanberex.CloudConfigService.ActionSyncFollowUs":
          // Neither static helper builds this aim, so the caller must set the extra directly.
          if (!followUsSyncing.compareAndSet(false, true)) {
            break;
          }

          Single followUsChain = BackendApi.createApiService().followUs()
              .subscribeOn(SchedulerHolder.secondaryScheduler)
              .map(new ActionCallback(8));
          // Task code 0 runs after success or failure; success goes to task code 1, and errors go
          // to ActionCallback 9.
          followUsChain.doFinally(new CloudConfigSyncTask(this, 0))
              .subscribe(new CloudConfigSyncTask(this, 1), new ActionCallback(9));
          break;

        default:
          break;
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }
}

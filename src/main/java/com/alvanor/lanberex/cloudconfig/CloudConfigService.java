package com.alvanor.lanberex.cloudconfig;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import app.device.AlvanorApi;
import callback.ActionCallback;
import chain.ChainedTask;
import app.cloudconfig.tasks.CloudConfigSyncTask;
import app.cloudconfig.tasks.CloudConfigUploader;
import app.cloudconfig.tasks.LocalConfigPushCallback;
import app.cloudconfig.tasks.LoginRetryFunction;
import com.alvanor.lanberex.MainApplication;
import com.alvanor.lanberex.UserInfo;
import com.alvanor.backendapi.okcaros.model.ServerStatus;
import com.alvanor.tool.encrypter.SR;
import app.util2.CommonUtilKt;
import http.PayloadFactory;
import http.RequestPayload;
import json.JsonBuilder;
import pipeline.TaskChain;
import reactive.RxMaybe;
import reactive.TaskScheduler;
import app.registry.SchedulerHolder;
import status.TaskHolder;
import task.ApiCall;
import task.ApiTask;
import task.ResultTask;
import task.WrapperTask;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Dispatches on the "aim" extra. Each action has its own flag, and while a flag is set, repeated
 * requests for that action do nothing.
 */
public class CloudConfigService extends Service {
  public final AtomicBoolean cloudConfigSyncing = new AtomicBoolean(false);
  public final AtomicBoolean serviceStatusSyncing = new AtomicBoolean(false);
  public final AtomicBoolean guestStatusSyncing = new AtomicBoolean(false);
  public final AtomicBoolean followUsSyncing = new AtomicBoolean(false);

  public static void startSyncCloudConfig(Context ctx) {
    Intent syncIntent = new Intent(ctx, CloudConfigService.class);
    // These strings must match the switch cases in onStartCommand exactly.
    syncIntent.putExtra("aim", "com.alvanor.lanberex.CloudConfigService.ActionSyncCloudConfig");
    ctx.startService(syncIntent);
  }

  public static void startSyncServiceStatus(Context ctx) {
    Intent syncIntent = new Intent(ctx, CloudConfigService.class);
    syncIntent.putExtra("aim", "com.alvanor.lanberex.CloudConfigService.ActionSyncServiceStatus");
    ctx.startService(syncIntent);
  }

  public CloudConfigService() {
  }

  @Override
  public final IBinder onBind(Intent intent) {
    // The service is only started through startService. Binding to it throws.
    throw new UnsupportedOperationException("Not yet implemented");
  }

  @Override
  public final void onCreate() {
    super.onCreate();
  }

  @Override
  public final int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent or a missing aim skips all work.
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

          // Server status is requested on every sync, before the login check.
          RxMaybe<ServerStatus> serverStatusRequest = AlvanorApi.createApiService().serverStatus();
          TaskScheduler scheduler = SchedulerHolder.secondaryScheduler;
          serverStatusRequest.subscribeOn(scheduler)
              .subscribe(new ActionCallback(11), new ActionCallback(12));

          info = MainApplication.getUserInfo(this);
          if (!info.isLoginIn()) {
            // No upload runs for a guest, so the flag is cleared here. Left set, it would block
            // every later cloud config sync.
            cloudConfigSyncing.set(false);
            break;
          }
          CloudConfigUploader uploader = new CloudConfigUploader(this, info);
          new ApiCall(0, uploader).subscribeOn(scheduler)
              .map(new LoginRetryFunction(info, 0))
              .subscribe(new CloudConfigSyncTask(this, 2), new CloudConfigSyncTask(this, 3));
          break;

        case "com.alvanor.lanberex.CloudConfigService.ActionSyncServiceStatus":
          info = MainApplication.getUserInfo(this);
          if (!info.isLoginIn()) {
            // Guests use their own flag and send did -1 with no bearer token.
            if (!guestStatusSyncing.compareAndSet(false, true)) {
              break;
            }
            // The stored "ttd" value, defaulting to 0, is sent as "td".
            int guestTimestamp = CommonUtilKt.getEncryptedPrefs(this).getInt("ttd", 0);
            JsonBuilder guestJson = new JsonBuilder(false);
            guestJson.put(-1, "did");
            guestJson.put(SR.z2(), "sign");
            guestJson.put(guestTimestamp, "td");
            RequestPayload guestPayload = PayloadFactory.create(guestJson.build(), AlvanorApi.jsonMediaType);

            TaskChain guestChain = AlvanorApi.createApiService().syncCloudConfig(guestPayload)
                .subscribeOn(SchedulerHolder.secondaryScheduler)
                .map(new ActionCallback(13));
            new ChainedTask(1, guestChain, new CloudConfigSyncTask(this, 6))
                .subscribe(new ActionCallback(14), new ActionCallback(15));
            break;
          }
          if (!serviceStatusSyncing.compareAndSet(false, true)) {
            break;
          }
          // The same array is passed to both wrappers, so they share it.
          String[] logParams = {"", ""};

          //同步服务状态
          int timestamp = CommonUtilKt.getEncryptedPrefs(this).getInt("ttd", 0);
          JsonBuilder statusJson = new JsonBuilder(false);
          statusJson.put(info.getDid(), "did");
          statusJson.put(SR.z2(), "sign");
          statusJson.put(timestamp, "td");
          RequestPayload payload = PayloadFactory.create(statusJson.build(), AlvanorApi.jsonMediaType);
          // The logged-in path sends the token with the "Bearer " prefix.
          ResultTask serviceStatusRequest = AlvanorApi.createApiService().syncServiceStatus(info.getTokenBear(), payload)
              .subscribeOn(SchedulerHolder.secondaryScheduler);
          WrapperTask handledStatus = new WrapperTask(serviceStatusRequest, new TaskHolder(this, logParams, info, timestamp), 0);
          WrapperTask loggedStatus = new WrapperTask(handledStatus, new core.TaskHolder(13, this, logParams), 1);
          new ApiTask(loggedStatus, new LocalConfigPushCallback(this, 3), 1)
              .map(new ActionCallback(10))
              .subscribe(new CloudConfigSyncTask(this, 4), new CloudConfigSyncTask(this, 5));
          break;

        case "com.alvanor.lanberex.CloudConfigService.ActionSyncFollowUs":
          if (!followUsSyncing.compareAndSet(false, true)) {
            break;
          }

          TaskChain followUsChain = AlvanorApi.createApiService().followUs()
              .subscribeOn(SchedulerHolder.secondaryScheduler)
              .map(new ActionCallback(8));
          new ChainedTask(1, followUsChain, new CloudConfigSyncTask(this, 0))
              .subscribe(new CloudConfigSyncTask(this, 1), new ActionCallback(9));
          break;

        default:
          break;
      }
    }

    // Every path, including ignored and duplicate requests, returns the superclass's default start
    // mode.
    return super.onStartCommand(intent, flags, startId);
  }
}

/*
 * Drives one cloud config sync round for a CloudConfigService and its UserInfo. subscribe() builds
 * two Singles, a server config sync that runs the record through apply() and a TaskHolder step,
 * and a push of the local config. It then merges them and lets SetupCallback action 0 settle the
 * emitter from how many succeeded. apply() is the flatMap step of that same chain: it passes a
 * server ConfigRecordRes through unchanged, or uploads the current Config with its record version.
 * Login state is read from UserInfo when each step runs, and a logged-out user turns an upload
 * into an error.
 */
package app.cloudconfig.tasks;

import app.lanberex.ConfigRecord;
import app.lanberex.DataProviderHelper;
import app.core.TaskHolder;
import app.device.BackendApi;
import app.device.TimestampedUploadTask;
import app.util.AppUtils;

import com.alvanor.lanberex.Config;
import com.alvanor.lanberex.MainApplication;
import com.alvanor.lanberex.UserInfo;
import com.alvanor.lanberex.cloudconfig.CloudConfigService;
import com.alvanor.backendapi.okcaros.model.ConfigRecordRes;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.core.SingleOnSubscribe;
import io.reactivex.rxjava3.core.SingleSource;
import io.reactivex.rxjava3.functions.Function;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * subscribe() runs the config sync and the local config push together and reports through the emitter.
 * apply() uploads the config when the record asks for it.
 */
public final class CloudConfigUploader implements SingleOnSubscribe, Function {
    public final CloudConfigService service;
    public final UserInfo userInfo;

    public CloudConfigUploader(CloudConfigService cloudConfigService, UserInfo userInfo) {
        this.service = cloudConfigService;
        this.userInfo = userInfo;
    }

    @Override // core.SingleOnSubscribe
    public final void subscribe(SingleEmitter emitter) {
        Single configSync;
        int i = CloudConfigService.SYNC_CLOUD_CONFIG_CODE;
        CloudConfigService cloudConfigService = this.service;
        // Counts the steps that emitted a value; the SetupCallback reads it once the merge ends,
        // so a value of 2 means both steps succeeded.
        AtomicInteger atomicInteger = new AtomicInteger();
        UserInfo userInfo = this.userInfo;
        if (userInfo.isLoginIn()) {
            String tokenBear = userInfo.getTokenBear();
            long did = userInfo.getDid();
            configSync = Single.create(new TimestampedUploadTask(tokenBear, did)).flatMap(new CloudConfigUploader(cloudConfigService, userInfo)).flatMap(new TaskHolder(12, cloudConfigService, userInfo)).doOnError(new LocalConfigPushCallback(cloudConfigService, 0));
        } else {
            // When logged out this step still emits a value and so counts as a success; only the
            // local push can fail for a logged-out user.
            configSync = Single.just(Boolean.FALSE);
        }
        Single localConfigPush;
        // A record with needUploaded above zero skips the push, and that also counts as a success;
        // the push is built only when it is zero or below.
        if (DataProviderHelper.getLocalConfigRecord(cloudConfigService).needUploaded > 0) {
            AppUtils.logDebug("CloudConfigService", "LocalConfig\u65e0\u9700\u518d\u4e0a\u4f20");
            localConfigPush = Single.just(Boolean.FALSE);
        } else if (!userInfo.isLoginIn()) {
            localConfigPush = Single.error(new Exception("user logout"));
        } else {
            JSONObject jsonBuilder = new JSONObject(false);
            // put takes the key first, then the value.
            jsonBuilder.put("key", "localConfig");
            // The value is the local config serialized to a JSON string and nested as text, so the
            // server receives it as a string field inside the outer JSON.
            jsonBuilder.put("value", JSON.toJSONString(MainApplication.getLocalConfig(cloudConfigService)));
            String json = JSON.toJSONString(jsonBuilder);
            Single<ConfigRecordRes> pushLocalConfig = BackendApi.createApiService().pushLocalConfig(userInfo.getTokenBear(), userInfo.getDid(), RequestBody.create(json, MediaType.get("application/json")));
            LocalConfigPushCallback localConfigPushCallback = new LocalConfigPushCallback(cloudConfigService, 2);
            // On success LocalConfigPushCallback action 2 marks the local record uploaded, and
            // action 1 then maps the response to TRUE for the merge.
            Single<ConfigRecordRes> callbackSource = pushLocalConfig.doOnSuccess(localConfigPushCallback);
            localConfigPush = callbackSource.map(new LocalConfigPushCallback(cloudConfigService, 1));
        }
        // Run both steps and report to the emitter once they have finished
        SingleSource[] sources = {configSync, localConfigPush};
        int bufferSize = Flowable.bufferSize();
        Flowable<SingleSource> combinedSources = Flowable.fromArray(sources);
        // SetupCallback action 0 turns the finished count into TRUE or an error on the emitter.
        // It runs once the merge has ended, whether it completed or failed.
        Flowable consumingSingle = combinedSources.flatMapSingle(single -> single, true, Integer.MAX_VALUE).doFinally(new SetupCallback(0, atomicInteger, emitter));
        // Each step that succeeds counts once; a failure is logged.
        consumingSingle.subscribe(result -> atomicInteger.incrementAndGet(), error -> AppUtils.logDebug("CloudConfigService", ((Throwable) error).getMessage()));
    }

    @Override // functions.Function
    public final Object apply(Object result) {
        CloudConfigService cloudConfigService = this.service;
        ConfigRecord configRecord = DataProviderHelper.getConfigRecord(cloudConfigService);
        // Example: a ConfigRecordRes with needUploaded 0 is passed on as is; with needUploaded 1,
        // or when result is any other type, the local config is uploaded instead.
        if ((result instanceof ConfigRecordRes) && configRecord.needUploaded != 1) {
            return Single.just((ConfigRecordRes) result);
        }
        UserInfo userInfo = this.userInfo;
        if (!userInfo.isLoginIn()) {
            return Single.error(new Exception("user logout"));
        }
        Config config = MainApplication.getConfig(cloudConfigService);
        // The version comes from a fresh read of the config record, not from result.
        int version = DataProviderHelper.getConfigRecord(cloudConfigService).version;
        AppUtils.logDebug("CloudConfigService", "\u4e0a\u4f20\u672c\u5730config\u5230\u8fdc\u7aef");
        String tokenBear = userInfo.getTokenBear();
        long did = userInfo.getDid();
        String json = JSON.toJSONString(config);
        JSONObject jsonBuilder = new JSONObject(false);
        jsonBuilder.put("config", JSON.parseObject(json, Config.class));
        jsonBuilder.put("version", version);
        jsonBuilder.put("sync", Boolean.TRUE);
        String body = JSON.toJSONString(jsonBuilder);
        // The returned Single becomes the next value in subscribe()'s chain, so the TaskHolder
        // step receives this upload's response.
        return BackendApi.createApiService().uploadConfig(tokenBear, did, RequestBody.create(body, MediaType.parse("application/json")));
    }
}

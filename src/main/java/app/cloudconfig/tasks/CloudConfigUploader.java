package app.cloudconfig.tasks;

import app.lanberex.ConfigRecord;
import app.lanberex.DataProviderHelper;
import app.core.TaskHolder;
import app.device.AlvanorApi;
import app.device.TimestampedUploadTask;
import app.rx.buffer.Buffer;
import app.util.AppUtils;

import com.alvanor.lanberex.Config;
import com.alvanor.lanberex.MainApplication;
import com.alvanor.lanberex.UserInfo;
import com.alvanor.lanberex.cloudconfig.CloudConfigService;
import com.alvanor.backendapi.okcaros.model.ConfigRecordRes;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import n3.k_2;

/**
 * a() runs the config sync and the local config push together and reports through the emitter.
 * apply() uploads the config when the record asks for it.
 */
public final class CloudConfigUploader implements n3.n_2, q3.e_2 {
    public final CloudConfigService service;
    public final UserInfo userInfo;

    public CloudConfigUploader(CloudConfigService cloudConfigService, UserInfo userInfo2) {
        this.service = cloudConfigService;
        this.userInfo = userInfo2;
    }

    @Override // n3.n_2
    public final void a(w3.b_2 emitter) {
        k_2 source;
        int i = CloudConfigService.SYNC_CLOUD_CONFIG_CODE;
        CloudConfigService cloudConfigService = this.service;
        AtomicInteger atomicInteger = new AtomicInteger();
        UserInfo userInfo2 = this.userInfo;
        // When logged out, the first step yields FALSE without any request.
        if (userInfo2.isLoginIn()) {
            String tokenBear = userInfo2.getTokenBear();
            long did = userInfo2.getDid();
            j5.y_2 mediaType = AlvanorApi.jsonMediaType;
            source = new x3.e_2(new x3.h_2(new x3.h_2(new x3.a_2(0, new TimestampedUploadTask(tokenBear, did)), new CloudConfigUploader(cloudConfigService, userInfo2), 0), new TaskHolder(12, cloudConfigService, userInfo2), 0), new LocalConfigPushCallback(cloudConfigService, 0), 1);
        } else {
            source = k_2.c(Boolean.FALSE);
        }
        k_2 source2;
        // A positive needUploaded on the local record skips the push and yields FALSE.
        if (DataProviderHelper.getLocalConfigRecord(cloudConfigService).needUploaded > 0) {
            AppUtils.logDebug("CloudConfigService", "LocalConfig\u65e0\u9700\u518d\u4e0a\u4f20");
            source2 = k_2.c(Boolean.FALSE);
        } else if (!userInfo2.isLoginIn()) {
            // Being logged out here is an error, unlike the first step, which yields FALSE.
            source2 = k_2.b(new Exception("user logout"));
        } else {
            b.e_2 jsonBuilder = new b.e_2(false);
            // m takes the value first, then the key.
            jsonBuilder.m("localConfig", "key");
            jsonBuilder.m(b.a_2.j(MainApplication.getLocalConfig(cloudConfigService)), "value");
            String json = b.a_2.j(jsonBuilder);
            Pattern pattern = j5.y_2.d;
            k_2<ConfigRecordRes> pushLocalConfig = AlvanorApi.createApiService().pushLocalConfig(userInfo2.getTokenBear(), userInfo2.getDid(), j5.h0_2.c(json, p4.c_2.m("application/json")));
            LocalConfigPushCallback localConfigPushCallback = new LocalConfigPushCallback(cloudConfigService, 2);
            x3.e_2 callbackSource = new x3.e_2(pushLocalConfig, localConfigPushCallback, 0);
            source2 = new x3.h_2(callbackSource, new LocalConfigPushCallback(cloudConfigService, 1), 1);
        }
        // Run both steps and report to the emitter once they have finished
        n3.o_2[] sources = {source, source2};
        int bufferSize = n3.a_2.a;
        v3.h_2 combinedSources = new v3.h_2(1, sources);
        s3.d_2.a(Integer.MAX_VALUE, "maxConcurrency");
        // SetupCallback action 0 turns the finished count into TRUE or an error on the emitter.
        n3.a_2 consumingSingle = new v3.f_2(new v3.n_2(combinedSources, true), new SetupCallback(0, atomicInteger, emitter), 0);
        consumingSingle.i(new z3.a_2(new androidx.core.view.inputmethod.a_2(4, atomicInteger), new Buffer(16)));
    }

    @Override // q3.e_2
    public final Object apply(Object obj) {
        CloudConfigService cloudConfigService = this.service;
        ConfigRecord configRecord = DataProviderHelper.getConfigRecord(cloudConfigService);
        // A ConfigRecordRes from the previous step passes through unchanged unless the config
        // record's needUploaded is exactly 1.
        if ((obj instanceof ConfigRecordRes) && configRecord.needUploaded != 1) {
            return k_2.c((ConfigRecordRes) obj);
        }
        UserInfo userInfo2 = this.userInfo;
        if (!userInfo2.isLoginIn()) {
            return k_2.b(new Exception("user logout"));
        }
        Config config = MainApplication.getConfig(cloudConfigService);
        // The record is read again, and its version is sent along with sync set to TRUE.
        int i = DataProviderHelper.getConfigRecord(cloudConfigService).version;
        AppUtils.logDebug("CloudConfigService", "\u4e0a\u4f20\u672c\u5730config\u5230\u8fdc\u7aef");
        String tokenBear = userInfo2.getTokenBear();
        long did = userInfo2.getDid();
        String json = b.a_2.j(config);
        j5.y_2 mediaType = AlvanorApi.jsonMediaType;
        b.e_2 jsonBuilder = new b.e_2(false);
        jsonBuilder.m(b.a_2.d(Config.class, json), "config");
        jsonBuilder.m(i, "version");
        jsonBuilder.m(Boolean.TRUE, "sync");
        String body = b.a_2.j(jsonBuilder);
        Pattern pattern = j5.y_2.d;
        return AlvanorApi.createApiService().uploadConfig(tokenBear, did, j5.h0_2.c(body, p4.c_2.h("application/json")));
    }
}

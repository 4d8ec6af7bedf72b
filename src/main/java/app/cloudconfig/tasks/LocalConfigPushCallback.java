package app.cloudconfig.tasks;

import android.content.ContentValues;
import android.net.Uri;

import app.lanberex.DataProviderHelper;
import app.util.AppUtils;

import com.alvanor.lanberex.cloudconfig.CloudConfigService;

import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

/**
 * Actions 0 and 1 log the error message. Action 2 marks the local config uploaded. apply maps any
 * result to TRUE.
 */
public final class LocalConfigPushCallback implements Consumer, Function {
    public final /* synthetic */ int action;
    public final CloudConfigService service;

    public /* synthetic */ LocalConfigPushCallback(CloudConfigService cloudConfigService, int i) {
        this.action = i;
        this.service = cloudConfigService;
    }

    @Override // q3.d_2
    public final void accept(Object obj) {
        int i = this.action;
        CloudConfigService cloudConfigService = this.service;
        switch (i) {
            case 0:
                Throwable th = (Throwable) obj;
                AppUtils.logDebug("CloudConfigService", th.getMessage());
                return;
            case 2:
                // Mark the local config as uploaded in the data provider
                if (1 != (DataProviderHelper.getLocalConfigRecord(cloudConfigService).needUploaded > 0 ? 1 : 0)) {
                    Uri parse = Uri.parse("content://com.alvanor.data.provider/localconfig");
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("uploaded", 1);
                    cloudConfigService.getContentResolver().update(parse, contentValues, null, null);
                }
                AppUtils.logDebug("CloudConfigService", "pushLocalConfig success");
                return;
            default:
                Throwable th2 = (Throwable) obj;
                switch (i) {
                    case 0:
                        AppUtils.logDebug("CloudConfigService", th2.getMessage());
                        return;
                    default:
                        AppUtils.logDebug("CloudConfigService", th2.getMessage());
                        return;
                }
        }
    }

    @Override // q3.e_2
    public final Object apply(Object obj) {
        // Any upstream value, including a response object, becomes TRUE.
        return Boolean.TRUE;
    }
}

/*
 * Callbacks for the local config push and the config sync in CloudConfigUploader, with the int
 * action choosing the work. As a Consumer, action 0 logs a sync error, action 2 marks the local
 * config uploaded in the content provider after a successful push, and any other action logs the
 * error's message. As a Function it turns any value into TRUE, so the push Single yields a Boolean
 * like the other merged step.
 */
package app.cloudconfig.tasks;

import android.content.ContentValues;
import android.net.Uri;

import app.lanberex.DataProviderHelper;
import app.util.AppUtils;

import com.alvanor.lanberex.cloudconfig.CloudConfigService;

import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

public final class LocalConfigPushCallback implements Consumer, Function {
    public final /* synthetic */ int action;
    public final CloudConfigService service;

    public /* synthetic */ LocalConfigPushCallback(CloudConfigService cloudConfigService, int action) {
        this.action = action;
        this.service = cloudConfigService;
    }

    @Override // functions.Consumer
    public final void accept(Object value) {
        int action = this.action;
        CloudConfigService cloudConfigService = this.service;
        switch (action) {
            case 0:
                Throwable error = (Throwable) value;
                AppUtils.logDebug("CloudConfigService", error.getMessage());
                return;
            case 2:
                // Mark the local config as uploaded in the data provider
                if (1 != (DataProviderHelper.getLocalConfigRecord(cloudConfigService).needUploaded > 0 ? 1 : 0)) {
                    Uri uri = Uri.parse("content://com.alvanor.data.provider/localconfig");
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("uploaded", 1);
                    cloudConfigService.getContentResolver().update(uri, contentValues, null, null);
                }
                AppUtils.logDebug("CloudConfigService", "pushLocalConfig success");
                return;
            default:
                Throwable failure = (Throwable) value;
                switch (action) {
                    case 0:
                        AppUtils.logDebug("CloudConfigService", failure.getMessage());
                        return;
                    default:
                        AppUtils.logDebug("CloudConfigService", failure.getMessage());
                        return;
                }
        }
    }

    /**
     * Ignores value for every action; CloudConfigUploader uses action 1 here to map a
     * ConfigRecordRes to TRUE.
     */
    @Override // functions.Function
    public final Object apply(Object value) {
        return Boolean.TRUE;
    }
}

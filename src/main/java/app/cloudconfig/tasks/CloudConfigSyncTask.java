/*
 * Callbacks for CloudConfigService's reactive sync chains, where the int action picks the work a
 * given instance does. accept() handles an emitted value or error: action 1 stores the follow-us
 * links, actions 2 and 3 end a cloud config sync on success or failure, and action 4 and every
 * other action end a service status sync. run() is a completion hook that resets followUsSyncing
 * for action 0 and guestStatusSyncing for any other action. Each branch touches only the service
 * passed in at construction.
 */
package app.cloudconfig.tasks;

import android.content.SharedPreferences;

import app.util.AppUtils;

import com.alvanor.lanberex.cloudconfig.CloudConfigService;
import com.alvanor.backendapi.okcaros.model.FollowUsData;
import com.alvanor.tool.Tool;

import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;

public final class CloudConfigSyncTask implements Action, Consumer {
    /**
     * Selects the branch in both accept() and run(), and the same number means different work in
     * each: 0 in run() resets followUsSyncing, while 0 in accept() falls to the service-status
     * failure branch.
     */
    public final /* synthetic */ int action;
    public final CloudConfigService service;

    public /* synthetic */ CloudConfigSyncTask(CloudConfigService cloudConfigService, int action) {
        this.action = action;
        this.service = cloudConfigService;
    }

    @Override // functions.Consumer
    public final void accept(Object value) {
        int action = this.action;
        CloudConfigService cloudConfigService = this.service;
        switch (action) {
            case 1:
                FollowUsData followUsData = (FollowUsData) value;
                int i2 = CloudConfigService.SYNC_CLOUD_CONFIG_CODE;
                // Both links go to the encrypted preferences file named public_follow; commit()
                // writes synchronously, so the values are stored before the callback returns.
                SharedPreferences.Editor edit = Tool.getEncryptSp(cloudConfigService, "public_follow").edit();
                edit.putString("ticktokZhCN", followUsData.ticktokZhCN);
                edit.putString("ticktokEn", followUsData.ticktokEn);
                edit.commit();
                return;
            case 2:
                int i3 = CloudConfigService.SYNC_CLOUD_CONFIG_CODE;
                AppUtils.logDebug("CloudConfigService", "ActionSyncCloudConfig done");
                // Success clears cloudConfigSyncing here and the error branch below clears it too,
                // so the flag ends false whichever way the sync ends.
                cloudConfigService.cloudConfigSyncing.set(false);
                return;
            case 3:
                int i4 = CloudConfigService.SYNC_CLOUD_CONFIG_CODE;
                // value is the Throwable from the failed sync, and only its message is logged.
                AppUtils.logDebug("CloudConfigService", ((Throwable) value).getMessage());
                cloudConfigService.cloudConfigSyncing.set(false);
                return;
            case 4:
                int i5 = CloudConfigService.SYNC_CLOUD_CONFIG_CODE;
                AppUtils.logDebug("CloudConfigService", "ActionSyncServiceStatus done");
                cloudConfigService.serviceStatusSyncing.set(false);
                return;
            default:
                int i6 = CloudConfigService.SYNC_CLOUD_CONFIG_CODE;
                AppUtils.logDebug("CloudConfigService", "ActionSyncServiceStatus fail");
                // Reached by action 0 as well as by any action above 4; it logs a failure and
                // clears serviceStatusSyncing.
                cloudConfigService.serviceStatusSyncing.set(false);
                return;
        }
    }

    @Override // functions.Action
    public final void run() {
        int action = this.action;
        CloudConfigService cloudConfigService = this.service;
        switch (action) {
            case 0:
                cloudConfigService.followUsSyncing.set(false);
                return;
            default:
                // Every action other than 0, including 1 to 4, lands here.
                cloudConfigService.guestStatusSyncing.set(false);
                return;
        }
    }
}

/*
 * Acts on the periodic tick stream of the user config screen in a mode fixed at construction. The
 * default mode counts each tick in the activity's pendingTicks. When logged in it refreshes cloud
 * config and user info; otherwise it returns a Single that runs the device info upload through
 * LogBridge. Modes 1 and 2 read the parity of that counter, so they take turns: with ticks 1 to 4,
 * mode 2 may act on 1 and 3 and mode 1 on 2 and 4. As a BooleanSupplier it reports whether the
 * activity is destroyed.
 */
package userconfig.handlers;

import com.alvanor.lanberex.cloudconfig.CloudConfigService;
import com.alvanor.user.UserConfigActivity;

import app.device.BackendApi;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.BooleanSupplier;
import app.handlers.GenericTask;
import io.reactivex.rxjava3.core.Single;
import app.registry.SchedulerHolder;
import app.util.AppUtils;

public final class LoginStateFunction implements BooleanSupplier, Function {

    public final int mode;
    public final UserConfigActivity activity;

    public LoginStateFunction(UserConfigActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final boolean getAsBoolean() {
        return this.activity.destroyed;
    }

    @Override
    public final Object apply(Object arg) {
        Long tick;
        UserConfigActivity activity = this.activity;
        switch (mode) {
            case 1: {
                // Returns its input unchanged so it can sit inside a chain. It adds a status sync
                // only on even counts, and only while logged in and resumed.
                if ((activity.pendingTicks % 2) == 0 && activity.userInfo != null && activity.userInfo.isLoginIn() && activity.resumed) {
                    CloudConfigService.startSyncServiceStatus(activity);
                }
                return arg;
            }
            case 2: {
                // Every check but the last yields Single.just(0). A new task starts only when the
                // activity is resumed, not logged in, on an odd tick count, and after a
                // registration exists.
                if (!activity.resumed) {
                    return Single.just(0);
                } else if (activity.userInfo.isLoginIn()) {
                    return Single.just(0);
                } else if ((activity.pendingTicks % 2) == 0) {
                    return Single.just(0);
                } else if (activity.registerRes == null) {
                    return Single.just(0);
                } else {
                    return Single.create(new GenericTask(29, this));
                }
            }
            default: {
                tick = (Long) arg;
                activity.pendingTicks++;
                if (activity.userInfo.isLoginIn()) {
                    // Only while resumed does it start the sync and the user info fetch. The fetch
                    // runs on the secondary scheduler, feeds ConfigResultConsumer kind 2 and logs
                    // its errors.
                    if (activity.resumed) {
                        CloudConfigService.startSyncCloudConfig(activity);
                        BackendApi.createApiService().fetchUserServerInfo(activity.userInfo.getTokenBear())
                                .subscribeOn(SchedulerHolder.secondaryScheduler).subscribe(new ConfigResultConsumer(activity, 2), th -> AppUtils.logThrowable("UserConfigActivity", th));
                    }
                    arg = Single.just(0);
                    return arg;
                }
                arg = Single.create(new LogBridge(this));
                return arg;
            }
        }
    }
}

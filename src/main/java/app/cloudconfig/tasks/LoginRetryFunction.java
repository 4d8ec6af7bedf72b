package app.cloudconfig.tasks;

import com.alvanor.lanberex.UserInfo;
import com.alvanor.lanberex.cloudconfig.CloudConfigService;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.functions.Function;

import java.util.concurrent.TimeUnit;

/**
 * Action 0 wraps the incoming core.Flowable with an action-1 instance of this class. Any other action
 * handles one Throwable at a time.
 */
public final class LoginRetryFunction implements Function {
    public final /* synthetic */ int action;
    public final UserInfo userInfo;

    public /* synthetic */ LoginRetryFunction(UserInfo userInfo, int action) {
        this.action = action;
        this.userInfo = userInfo;
    }

    @Override // functions.Function
    public final Object apply(Object value) {
        int action = this.action;
        UserInfo userInfo = this.userInfo;
        switch (action) {
            case 0:
                Flowable errors = (Flowable) value;
                int i2 = CloudConfigService.SYNC_CLOUD_CONFIG_CODE;
                // Each item is handed to a new instance with action 1, and 20 is passed to take.
                return errors.flatMap(new LoginRetryFunction(userInfo, 1)).take((long) 20);
            default:
                Throwable error = (Throwable) value;
                int i3 = CloudConfigService.SYNC_CLOUD_CONFIG_CODE;
                // Retry after a delay only while the user is still logged in
                return userInfo.isLoginIn() ? Flowable.just(error).delay(5, TimeUnit.SECONDS) : Flowable.error(error);
        }
    }
}

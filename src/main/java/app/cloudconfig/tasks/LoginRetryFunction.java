package app.cloudconfig.tasks;

import com.alvanor.lanberex.UserInfo;
import com.alvanor.lanberex.cloudconfig.CloudConfigService;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.functions.Function;

import java.util.concurrent.TimeUnit;

/**
 * Action 0 wraps the incoming n3.a_2 with an action-1 instance of this class. Any other action
 * handles one Throwable at a time.
 */
public final class LoginRetryFunction implements Function {
    public final /* synthetic */ int action;
    public final UserInfo userInfo;

    public /* synthetic */ LoginRetryFunction(UserInfo userInfo, int i) {
        this.action = i;
        this.userInfo = userInfo;
    }

    @Override // q3.e_2
    public final Object apply(Object obj) {
        int i = this.action;
        UserInfo userInfo = this.userInfo;
        switch (i) {
            case 0:
                Flowable rxSingle = (Flowable) obj;
                int i2 = CloudConfigService.SYNC_CLOUD_CONFIG_CODE;
                // Each item is handed to a new instance with action 1, and 20 is passed to k.
                return rxSingle.flatMap(new LoginRetryFunction(userInfo, 1)).take((long) 20);
            default:
                Throwable th = (Throwable) obj;
                int i3 = CloudConfigService.SYNC_CLOUD_CONFIG_CODE;
                // Retry after a delay only while the user is still logged in
                return userInfo.isLoginIn() ? Flowable.just(th).delay(5, TimeUnit.SECONDS) : Flowable.error(th);
        }
    }
}

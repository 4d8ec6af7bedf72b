/*
 * Serves as both callbacks of the session-start Single. Kind 0 receives the success value, logs
 * that the server was built and posts a PathBuilder. Any other kind receives the error and posts a
 * LongIntPair of -300008 with the manager's connection id.
 */
package app.event;

import app.model.LongIntPair;
import app.model.PathBuilder;
import app.util.AppUtils;
import io.reactivex.rxjava3.functions.Consumer;
import com.alvanor.lanberex.MainApplication;

public final class SessionCallback implements Consumer {
    public final int kind;
    public final EventSession owner;

    public SessionCallback(EventSession owner, int type) {
        this.kind = type;
        this.owner = owner;
    }

    @Override
    public final void accept(Object object) {
        switch (kind) {
            case 0:
                Integer integer = (Integer) object;
                owner.getClass();
                AppUtils.logDebug("ES07250329", "EventSession Server Built");
                MainApplication.eventBus.post(new PathBuilder());
                return;
            default:
                break;
        }
        Throwable throwable = (Throwable) object;
        owner.getClass();
        MainApplication.eventBus.post(new LongIntPair(-300008, owner.manager.connectionId));
    }
}

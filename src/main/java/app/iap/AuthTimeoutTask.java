/*
 * Checks one flag of the IapSession when the timer fires: kind 0 reads initDataReceived, and any
 * other kind reads authSucceeded.
 */
package app.iap;

import app.util.AppUtils;

import io.reactivex.rxjava3.functions.Function;

/**
 * Runs when the iAP2 wait timer fires: kind 0 checks that the link detect arrived, kind 1 that
 * authentication succeeded; a step still missing is logged. Gives whether the step had come.
 */
public final class AuthTimeoutTask implements Function<Long, Boolean> {
    public final IapSession session;
    public final int kind;

    public AuthTimeoutTask(IapSession session, int kind) {
        this.session = session;
        this.kind = kind;
    }

    @Override
    public Boolean apply(Long ignored) {
        boolean arrived = kind == 0 ? session.initDataReceived : session.authSucceeded;
        // A stopped session gets no warning, but the flag is returned either way.
        if (!arrived && session.running.get()) {
            AppUtils.warn(session.getTag(), kind == 0 ? "IapInitData not received in 15 s" : "AuthData not received in 20 s");
        }
        return arrived;
    }
}

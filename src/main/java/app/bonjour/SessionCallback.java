/*
 * Callbacks for the Bonjour session's setup chain, selected by kind. Kind 1 stores the local
 * address and, while the session runs, starts a 30-second mDNS search, wiring up its cleanup and
 * its error handling. As a Function, kind 0 turns a stream of errors into delayed retry signals.
 * Kind 2 and every other kind report a timeout or a failure on the event bus with the manager's
 * connectionId, but only while the session is still running.
 */
package app.bonjour;

import android.os.SystemClock;

import app.model.LongIntPair;

import app.registry.SchedulerHolder;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.core.Single;

import app.errors.ResultLogger;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceListener;

import app.util.AppUtils;
import app.util.NetworkUtils;

import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.Consumer;

import com.alvanor.lanberex.MainApplication;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public final class SessionCallback implements Function, Consumer {
    // selects which of the session's callbacks this instance acts as
    public final int kind;
    public final BonjourControlSession session;

    public SessionCallback(BonjourControlSession session, int kind) {
        this.kind = kind;
        this.session = session;
    }

    @Override // functions.Function
    public Object apply(Object value) {
        switch (this.kind) {
            case 0:
                BonjourControlSession session = this.session;
                Flowable errors = (Flowable) value;
                // take(50) caps the retries: 50 waits of 100 ms add up to about 5 seconds, on top
                // of the time the attempts themselves take.
                return errors.flatMap(new SessionCallback(session, 3)).take(50L);
            default:
                Throwable error = (Throwable) value;
                // retry after a short pause while the session is running, otherwise pass the error on
                return this.session.running.get() ? Flowable.just(error).delay(100L, TimeUnit.MILLISECONDS) : Flowable.error(error);
        }
    }

    @Override // functions.Consumer
    public void accept(Object value) {
        switch (this.kind) {
            case 1:
                InetAddress inetAddress = (InetAddress) value;
                BonjourControlSession session = this.session;
                AppUtils.logEntry("BonjourSession", "localIp found: " + inetAddress.getHostName());
                session.localAddress = inetAddress;
                session.state.userId = inetAddress.getHostName();
                if (MainApplication.isLineageAboveOne()) {
                    NetworkUtils.applyDeviceInfo(session.connectService, session.state.deviceInfo.getManufacturer(), session.state.deviceInfo.getModel());
                }
                if (session.running.get()) {
                    // This is the startTime that ConnectCallback measures against to flag a slow
                    // discovery.
                    session.startTime = SystemClock.elapsedRealtime();
                    // A one-element array shared by both MdnsSearchTask instances, so the cleanup
                    // can find and remove the listener the search registered.
                    ServiceListener[] serviceListenerArr = {null};
                    JmDNS mdnsClient;
                    try {
                        InetAddress localAddress = session.localAddress;
                        // reads the registry's static state before the client is created
                        String version = JmDNS.VERSION;
                        mdnsClient = JmDNS.create(localAddress);
                    } catch (IOException e) {
                        // If the client cannot be created, the failure is posted with the
                        // manager's connectionId and no search starts.
                        MainApplication.eventBus.post(new LongIntPair(-200006, session.manager.connectionId));
                        return;
                    }
                    MdnsSearchTask searchTask = new MdnsSearchTask(session, serviceListenerArr, mdnsClient);
                    Single wrapperTask = Single.create(searchTask);
                    TimeUnit unit = TimeUnit.SECONDS;
                    Scheduler scheduler = SchedulerHolder.primaryScheduler;
                    Objects.requireNonNull(unit, "unit is null");
                    Objects.requireNonNull(scheduler, "scheduler is null");
                    // The search fails with a timeout if no address completes the emitter within
                    // 30 seconds, timed on the primary scheduler.
                    Single timedTask = wrapperTask.timeout(30L, unit, scheduler);
                    MdnsSearchTask cleanupTask = new MdnsSearchTask(session, serviceListenerArr, mdnsClient);
                    // doFinally runs the cleanup after success, error or disposal, removing the
                    // listener and closing the client; errors go to kind 4, handled by the default
                    // branch below.
                    timedTask.doFinally(cleanupTask).subscribe(
new ResultLogger(22), new SessionCallback(session, 4));
                }
                return;
            case 2:
                Throwable error = (Throwable) value;
                // Once the session has stopped, a timeout is expected and is not reported.
                if (this.session.running.get()) {
                    AppUtils.logTrace("BonjourSession", "findLocalInetAddress timeout");
                    MainApplication.eventBus.post(new LongIntPair(-200005, this.session.manager.connectionId));
                    return;
                }
                return;
            default:
                Throwable failure = (Throwable) value;
                if (this.session.running.get()) {
                    AppUtils.logThrowable("BonjourSession", failure);
                    MainApplication.eventBus.post(new LongIntPair(-200004, this.session.manager.connectionId));
                    return;
                }
                return;
        }
    }
}

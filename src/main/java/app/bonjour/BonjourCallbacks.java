/*
 * Runs the Rx callbacks for the mDNS discovery stage of a BonjourSession, picking one behaviour
 * per instance from kind. Kind 1 receives the local interface address, records it, opens a JmDNS
 * client bound to it and subscribes a Single whose subscription registers a service listener and
 * whose finally step tears it down. The resulting Disposable goes into the session's
 * controlSession. Kind 0 turns a stream of errors into delayed retries, and the other accept
 * branches report a timeout or an error as a LongIntPair carrying the manager's connection id. No
 * branch does anything beyond logging once running is false.
 */
package app.bonjour;

import app.model.LongIntPair;

import app.util.AppUtils;
import app.util.NetworkUtils;

import com.alvanor.lanberex.MainApplication;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceListener;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

public final class BonjourCallbacks implements Function, Consumer {
   public final BonjourSession session;
   /**
    * apply treats 0 specially and every other value as the per-error step. accept treats 1 and 2
    * specially and every other value as the error handler; this file builds 3 and 4 for those
    * roles.
    */
   public final int kind;

   public BonjourCallbacks(BonjourSession bonjourSession, int kind) {
      this.kind = kind;
      this.session = bonjourSession;
   }

   @Override
   public final Object apply(Object value) {
      int kind = this.kind;
      BonjourSession bonjourSession = this.session;
      switch (kind) {
         case 0: {
            Flowable errors = (Flowable)value;
            // Each error becomes a kind-3 inner flowable, and take(50) completes the result after
            // fifty items.
            return errors.flatMap(new BonjourCallbacks(bonjourSession, 3)).take(50L);
         }
         default: {
            Throwable throwable = (Throwable)value;
            // While running, the throwable is re-emitted as an item 100 ms later; once stopped it
            // is passed on as an error instead.
            return bonjourSession.running.get()
                  ? Flowable.just(throwable).delay(100L, TimeUnit.MILLISECONDS)
                  : Flowable.error(throwable);
         }
      }
   }

   @Override
   public final void accept(Object value) {
      switch (this.kind) {
         case 1: {
            BonjourSession bonjourSession = this.session;
            InetAddress inetAddress = (InetAddress)value;
            AppUtils.logEntry("BonjourFoundSession", "localIp found: " + inetAddress.getHostName());
            if (bonjourSession.running.get()) {
               bonjourSession.localAddress = inetAddress;
               // SessionRunnable skips any queued address whose first %-separated part occurs in
               // this host name.
               bonjourSession.state.userId = inetAddress.getHostName();
               if (MainApplication.isLineageAboveOne()) {
                  NetworkUtils.applyDeviceInfo(bonjourSession.connectService, bonjourSession.state.deviceInfo.getManufacturer(),
                        bonjourSession.state.deviceInfo.getModel());
               }

               if (bonjourSession.running.get()) {
                  // One-slot array shared by both BonjourCleanupTask instances: the subscribe task
                  // stores the listener in it, and the finally task reads and clears it.
                  ServiceListener[] listeners = {null};
                  JmDNS mdnsClient;
                  try {
                     InetAddress address = bonjourSession.localAddress;
                     String ignored = JmDNS.VERSION;
                     mdnsClient = JmDNS.create(address);
                  } catch (IOException e) {
                     MainApplication.eventBus.post(new LongIntPair(-200006, bonjourSession.manager.connectionId));
                     return;
                  }

                  // running is re-read after creating the client so that a session stopped
                  // meanwhile closes it without registering a listener.
                  if (!bonjourSession.running.get()) {
                     try {
                        mdnsClient.close();
                     } catch (IOException e) {
                     }
                  } else {
                     BonjourCleanupTask subscribeTask = new BonjourCleanupTask(bonjourSession, listeners, mdnsClient);
                     Single source = Single.create(subscribeTask);
                     BonjourCleanupTask cleanupTask = new BonjourCleanupTask(bonjourSession, listeners, mdnsClient);
                     // The subscribe task never signals its emitter, so this finally step runs
                     // when the subscription is disposed; it removes the listener and closes the
                     // client.
                     Single stream = source.doFinally(cleanupTask);
                     Consumer onNext = found -> { };
                     BonjourCallbacks onError = new BonjourCallbacks(bonjourSession, 4);
                     Disposable observer = stream.subscribe(onNext, onError);

                     // doStop and a successful connection in ConnectResultConsumer dispose this,
                     // which triggers that cleanup.
                     bonjourSession.controlSession = observer;
                  }
               }
            }
            return;
         }
         case 2: {
            BonjourSession bonjourSession = this.session;
            if (bonjourSession.running.get()) {
               AppUtils.logTrace("BonjourFoundSession", "findLocalInetAddress timeout");
               MainApplication.eventBus.post(new LongIntPair(-200005, bonjourSession.manager.connectionId));
            }
            return;
         }
         default: {
            Throwable throwable = (Throwable)value;
            BonjourSession bonjourSession = this.session;
            if (bonjourSession.running.get()) {
               AppUtils.logThrowable("BonjourFoundSession", throwable);
               MainApplication.eventBus.post(new LongIntPair(-200004, bonjourSession.manager.connectionId));
            }
            return;
         }
      }
   }
}

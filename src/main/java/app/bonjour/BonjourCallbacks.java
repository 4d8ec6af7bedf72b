package app.bonjour;

import app.model.SessionErrorEvent;

import app.util.AppUtils;
import app.util.ConnectServiceHelper;

import com.alvanor.lanberex.MainApplication;

import i4.o0_2;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

/**
 * kind picks the behaviour. In apply, 0 wraps errors through a kind-3 callback. In accept, 1
 * handles a found local address, 2 a lookup timeout, and other kinds an error.
 */
public final class BonjourCallbacks implements q3.e_2, q3.d_2 {
   public final BonjourSession session;
   public final int kind;

   public BonjourCallbacks(BonjourSession bonjourSession, int kind) {
      this.kind = kind;
      this.session = bonjourSession;
   }

   @Override
   public final Object apply(Object obj) {
      int kind = this.kind;
      BonjourSession bonjourSession = this.session;
      switch (kind) {
         case 0: {
            n3.a_2 errors = (n3.a_2)obj;
            // Every error passes through a kind-3 callback, which decides whether to retry.
            return errors.d(new BonjourCallbacks(bonjourSession, 3)).k(50L);
         }
         default: {
            Throwable throwable = (Throwable)obj;
            // Branches on running so retrying ends once the session stops; while it runs, the
            // error is mapped with a 100 ms wait.
            return bonjourSession.running.get()
                  ? n3.a_2.g(throwable).a(100L, TimeUnit.MILLISECONDS)
                  : n3.a_2.c(throwable);
         }
      }
   }

   @Override
   public final void accept(Object obj) {
      switch (this.kind) {
         case 1: {
            BonjourSession bonjourSession = this.session;
            InetAddress inetAddress = (InetAddress)obj;
            AppUtils.logEntry("BonjourFoundSession", "localIp found: " + inetAddress.getHostName());
            // Results that arrive after stop are ignored.
            if (bonjourSession.running.get()) {
               bonjourSession.localAddress = inetAddress;
               bonjourSession.state.userId = inetAddress.getHostName();
               if (MainApplication.isLineageAboveOne()) {
                  ConnectServiceHelper.applyDeviceInfo(bonjourSession.connectService, bonjourSession.state.deviceInfo.first(),
                        bonjourSession.state.deviceInfo.second());
               }

               // Checked again because stop may have happened during the work above.
               if (bonjourSession.running.get()) {
                  // This single-slot array is shared by both tasks, so the cleanup can remove the
                  // listener the subscribe task registered.
                  h4.e_2[] listeners = {null};
                  o0_2 mdnsClient;
                  try {
                     InetAddress address = bonjourSession.localAddress;
                     int ignored = h4.a_2.a;
                     mdnsClient = new o0_2(address);
                  } catch (IOException e) {
                     // If the mDNS client cannot be opened on the local address, error -200006 is
                     // reported and this attempt ends.
                     MainApplication.eventBus.d(new SessionErrorEvent(-200006, bonjourSession.manager.connectionId));
                     return;
                  }

                  // If stopped while opening, the client is closed at once instead of subscribing,
                  // and close errors are ignored.
                  if (!bonjourSession.running.get()) {
                     try {
                        ((h4.a_2)mdnsClient).close();
                     } catch (IOException e) {
                     }
                  } else {
                     // Both tasks share one client and slot. The first registers the listener in
                     // its a method; the second's run removes it and closes the client.
                     BonjourCleanupTask subscribeTask = new BonjourCleanupTask(bonjourSession, listeners, mdnsClient);
                     x3.a_2 source = new x3.a_2(0, subscribeTask);
                     BonjourCleanupTask cleanupTask = new BonjourCleanupTask(bonjourSession, listeners, mdnsClient);
                     n3.k_2 stream = new w3.j_2(1, source, cleanupTask);
                     p0.e_2 onNext = new p0.e_2(21);
                     BonjourCallbacks onError = new BonjourCallbacks(bonjourSession, 4);
                     u3.a_2 observer = new u3.a_2(0, onNext, onError);
                     stream.g(observer);
                     // Kept so that doStop and a successful connect can dispose the browse.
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
               // Timeouts after stop are not reported.
               MainApplication.eventBus.d(new SessionErrorEvent(-200005, bonjourSession.manager.connectionId));
            }
            return;
         }
         default: {
            Throwable throwable = (Throwable)obj;
            BonjourSession bonjourSession = this.session;
            // Errors after stop are not reported; otherwise -200004 is posted.
            if (bonjourSession.running.get()) {
               AppUtils.logThrowable("BonjourFoundSession", throwable);
               MainApplication.eventBus.d(new SessionErrorEvent(-200004, bonjourSession.manager.connectionId));
            }
            return;
         }
      }
   }
}

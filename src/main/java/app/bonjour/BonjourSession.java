/*
 * Runs the Bonjour discovery stage of a car connection as a BaseSession. mDNS listeners push
 * candidate accessory addresses into pendingAddresses, and a consumer thread started through
 * loopStarted takes them and starts one connection attempt per new address. connected,
 * carPlayFound and the two Disposables are shared with the callback, listener and consumer classes
 * of this package. doStop unblocks the consumer with a STOP marker and disposes the Rx
 * subscriptions.
 */
package app.bonjour;

import org.greenrobot.eventbus.Subscribe;
import app.zenmeren.BaseSession;
import app.zenmeren.CarConnectionController;

import app.di.ComponentGraph;

import app.model.ConnectEvent;

import app.pc.SessionState;

import app.lorlanor.step.ConnectionManager;

import app.util.AppUtils;

import quarenia.AudioSender;

import com.alvanor.lanberex.conn.LorlaNorService;

import io.reactivex.rxjava3.disposables.Disposable;

import java.math.BigInteger;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public final class BonjourSession extends BaseSession {
   public final AtomicBoolean connected = new AtomicBoolean(false);
   public final LinkedBlockingQueue pendingAddresses = new LinkedBlockingQueue();
   /**
    * Addresses already handed to a MessageTask. An address is added before its task starts, so
    * repeats from other mDNS events are dropped.
    */
   public final HashSet seenAddresses = new HashSet();
   public InetAddress localAddress = null;
   /**
    * onAccessoryStart and the fallback timer in SessionRunnable both start the consumer loop
    * through compareAndSet; whichever wins starts it and the other does nothing.
    */
   public final AtomicBoolean loopStarted;
   public volatile boolean carPlayFound = false;
   public volatile Disposable controlSession = null;
   public volatile Disposable disposable = null;
   /**
    * Compared with elapsedRealtime in ConnectResultConsumer to log discoveries that took over
    * 20000 ms.
    */
   public long startTime;
   public final ConnectionManager connectionManager;

   public BonjourSession(ComponentGraph graph) {
      super(graph);
      this.loopStarted = new AtomicBoolean(false);
      this.startTime = 0L;
      this.state = (SessionState)graph.sessionStateProvider.get();
      this.connectService = (LorlaNorService)graph.serviceProvider.get();
      this.manager = (CarConnectionController)graph.controllerProvider.get();
      this.connectionManager = (ConnectionManager)graph.connectionManagerProvider.get();
   }

   // Parses "0xLOW" or "0xLOW,0xHIGH" into a single 64-bit feature mask
   public static BigInteger parseFeatures(String features) {
      // An empty string is rejected before splitting.
      if (features.isEmpty()) {
         throw new IllegalArgumentException("INVALID_CSTR_STRING_MESSAGE");
      }
      String[] parts = features.split(",");
      // split drops trailing empty strings, so "," gives zero parts, and three fields give more
      // than two; both cases are rejected.
      if (parts.length > 2 || parts.length == 0) {
         throw new IllegalArgumentException("INVALID_CSTR_STRING_MESSAGE");
      }
      BigInteger low = new BigInteger(parts[0].substring(2), 16);
      BigInteger high = BigInteger.ZERO;
      // substring(2) drops the prefix without checking it. For example "0x1,0x2" gives low 1 and
      // high 2, and (2 << 32) | 1 = 8589934593.
      return (parts.length == 2 ? new BigInteger(parts[1].substring(2), 16) : high).shiftLeft(32).or(low);
   }

   @Override
   public final String getTag() {
      return "BonjourFoundSession";
   }

   @Subscribe
   public void onAccessoryStart(ConnectEvent event) {
      if (this.loopStarted.compareAndSet(false, true)) {
         // The loop needs its own thread because it blocks in take().
         new Thread(new SessionRunnable(this, 0)).start();
      }
   }

   @Override
   public final void doStart(AudioSender sender) {
   }

   @Override
   public final void doStop(int reason) {
      try {
         // The STOP marker wakes a consumer blocked in take() so that it returns.
         this.pendingAddresses.put("STOP");
      } catch (InterruptedException e) {
         AppUtils.logError(e, "BonjourFoundSession");
      }

      try {
         if (this.disposable != null && !this.disposable.isDisposed()) {
            this.disposable.dispose();
            // Each Disposable is nulled after disposal so a second doStop skips it. Exceptions
            // from dispose are swallowed so that both disposals are attempted.
            this.disposable = null;
         }
      } catch (Throwable e) {
      }

      try {
         if (this.controlSession != null && !this.controlSession.isDisposed()) {
            this.controlSession.dispose();

            this.controlSession = null;
         }
      } catch (Throwable e) {
      }
   }
}

/*
 * Holds two thread bodies for a BonjourSession, chosen by mode. Mode 0 is the consumer loop: it
 * blocks on pendingAddresses, skips repeats and addresses of this host, and starts a MessageTask
 * thread for each new address until STOP arrives or running is false. Any other mode is a fallback
 * timer that starts the loop itself if nothing else has.
 */
package app.bonjour;

import app.lanberex.MessageTask;

import app.util.AppUtils;

public final class SessionRunnable implements Runnable {
   public final int mode;
   public final BonjourSession session;

   public SessionRunnable(BonjourSession session, int mode) {
      this.mode = mode;
      this.session = session;
   }

   @Override
   public final void run() {
      switch (this.mode) {
      case 0:
         AppUtils.logDebug("BonjourFoundSession", "accessory address loop start");
         while (true) {
            BonjourSession bonjourSession = this.session;
            if (!bonjourSession.running.get()) {
               return;
            }
            try {
               // running is checked only between items, so a stop is noticed after take() returns,
               // which the STOP marker guarantees.
               String address = (String)bonjourSession.pendingAddresses.take();
               if (address == null) {
                  continue;
               }
               // "STOP" is queued by doStop to end the loop
               if (!address.equals("STOP")) {
                  if (bonjourSession.seenAddresses.contains(address)) {
                     continue;
                  }
                  String[] parts = address.split("%");
                  // parts[0] is the IP part of host%interface%port. A match with the local userId
                  // is skipped without being marked seen.
                  if (bonjourSession.state.userId.contains(parts[0])) {
                     continue;
                  }
                  bonjourSession.seenAddresses.add(address);
                  // Each attempt runs on its own thread, so several may run at once;
                  // ConnectResultConsumer lets the first success win.
                  new Thread(new MessageTask(1, bonjourSession, address)).start();
                  continue;
               }
            } catch (Throwable e) {
               AppUtils.logThrowable("BonjourFoundSession", e);
               continue;
            }
            return;
         }
      default: {
         Thread.currentThread().setName("ObsoleteAccessoryAddressLoopThread");
         // Wait about 4 seconds for a CarPlay-control accessory before falling back to the address loop
         int attempts = 0;
         do {
            try {
               Thread.sleep(500L);
            } catch (InterruptedException e) {
            }
            // The do-while covers attempts 0 through 7, which is eight sleeps of 500 ms, about
            // 4000 ms in all.
            if (!this.session.running.get() || this.session.carPlayFound || this.session.loopStarted.get()) {
               return;
            }
         } while (++attempts <= 7);

         AppUtils.logDebug("BonjourFoundSession", "obsolete Accessory startAccessoryAddressLoop()");
         BonjourSession bonjourSession = this.session;
         if (bonjourSession.loopStarted.compareAndSet(false, true)) {
            new Thread(new SessionRunnable(bonjourSession, 0)).start();
         }
         return;
      }
      }
   }
}

package app.bonjour;

import i4.o0_2;

import java.io.IOException;

import app.util.AppUtils;

/**
 * Its a method registers the AirPlay browse listener, and run removes it and closes the client;
 * both use the one-slot listeners array.
 */
public final class BonjourCleanupTask implements q3.a_2, n3.n_2 {
   public final h4.e_2[] listeners;
   public final h4.a_2 mdnsClient;
   public final BonjourSession session;

   public BonjourCleanupTask(BonjourSession session, h4.e_2[] listeners, o0_2 mdnsClient) {
      this.session = session;
      this.listeners = listeners;
      this.mdnsClient = mdnsClient;
   }

   @Override
   public final void a(w3.b_2 emitter) {
      BonjourServiceListener listener = new BonjourServiceListener(this);
      this.listeners[0] = listener;
      ((o0_2)this.mdnsClient).H("_airplay._tcp.local.", listener, false);
   }

   @Override
   public final void run() {
      h4.a_2 client = this.mdnsClient;
      h4.e_2[] listeners = this.listeners;
      try {
         h4.e_2 listener = listeners[0];
         // The slot is cleared after removal, so a second run skips removal but still closes the
         // client.
         if (listener != null) {
            client.G("_airplay._tcp.local.", listener);
            listeners[0] = null;
            AppUtils.logDebug("BonjourFoundSession", "MDNS removeServiceListener done.");
         }
      } catch (Throwable e) {
         AppUtils.logDebug("BonjourFoundSession", e.getMessage());
      }

      try {
         client.close();
      } catch (IOException e) {
         AppUtils.logError(e, "BonjourFoundSession");
      }
   }
}

/*
 * Plays both roles around one JmDNS client. As the Single's subscribe source it registers a
 * BonjourServiceListener for the AirPlay TCP service type, and as the doFinally action it removes
 * that listener and closes the client. The two instances share the same one-slot listeners array,
 * which is how the cleanup learns which listener to remove.
 */
package app.bonjour;

import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.core.SingleOnSubscribe;
import io.reactivex.rxjava3.functions.Action;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceListener;

import java.io.IOException;

import app.util.AppUtils;

public final class BonjourCleanupTask implements Action, SingleOnSubscribe {
   public final ServiceListener[] listeners;
   public final JmDNS mdnsClient;
   public final BonjourSession session;

   public BonjourCleanupTask(BonjourSession session, ServiceListener[] listeners, JmDNS mdnsClient) {
      this.session = session;
      this.listeners = listeners;
      this.mdnsClient = mdnsClient;
   }

   @Override
   public final void subscribe(SingleEmitter emitter) {
      BonjourServiceListener listener = new BonjourServiceListener(this);
      this.listeners[0] = listener;
      this.mdnsClient.addServiceListener("_airplay._tcp.local.", listener);
   }

   @Override
   public final void run() {
      JmDNS client = this.mdnsClient;
      ServiceListener[] listeners = this.listeners;
      try {
         ServiceListener listener = listeners[0];
         if (listener != null) {
            client.removeServiceListener("_airplay._tcp.local.", listener);

            // Clearing the slot makes a repeated run skip the removal, but the client is still
            // closed each time.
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

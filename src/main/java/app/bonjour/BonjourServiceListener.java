/*
 * Handles resolved mDNS services only while the session is running and not yet connected. For each
 * IPv6 address of the service it builds a host%interface%port string, reads the TXT "features"
 * property and sets carPlayFound when the CarPlay-control bit is present. It then queues the
 * string on pendingAddresses for SessionRunnable's consumer loop. Added and removed events are
 * ignored.
 */
package app.bonjour;

import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.impl.util.ByteWrangler;

import java.math.BigInteger;
import java.net.Inet6Address;
import java.nio.charset.StandardCharsets;

import app.util.AppUtils;

public final class BonjourServiceListener implements ServiceListener {
   public final BonjourCleanupTask cleanupTask;

   public BonjourServiceListener(BonjourCleanupTask cleanupTask) {
      this.cleanupTask = cleanupTask;
   }

   @Override
   public final void serviceAdded(ServiceEvent event) {
   }

   @Override
   public final void serviceRemoved(ServiceEvent event) {
   }

   @Override
   public final void serviceResolved(ServiceEvent event) {
      BonjourSession session = this.cleanupTask.session;
      if (!session.connected.get() && session.running.get()) {
         ServiceInfo info = event.getInfo();
         // The service port becomes the last %-separated field of each queued string.
         int interfaceIndex = info.getPort();
         Inet6Address[] addresses = info.getInet6Addresses();
         if (addresses != null && addresses.length >= 1) {
            for (Inet6Address address : addresses) {
               try {
                  // The middle field is whatever LinkInterface.name returns for "usb0" when
                  // sessionId is 1, or for "wlan0" otherwise.
                  String accessoryAddress = address.getHostAddress() + "%"
                        + LinkInterface.name(session.state.sessionId == 1 ? "usb0" : "wlan0") + "%" + interfaceIndex;
                  ServiceInfo serviceInfo = event.getInfo();
                  String features;
                  // A key present without a value yields NO_VALUE and becomes "true".
                  // parseFeatures then fails on it ("ue" is not hex), the inner catch logs that,
                  // and the address is still queued.
                  synchronized (serviceInfo) {
                     byte[] value = serviceInfo.getPropertyBytes("features");
                     if (value == null) {
                        features = null;
                     } else if (value == ByteWrangler.NO_VALUE) {
                        features = "true";
                     } else {
                        features = new String(value, 0, value.length, StandardCharsets.UTF_8);

                     }
                  }
                  if (features == null) {
                     features = "";
                  }
                  AppUtils.logDebug("BonjourFoundSession", "addressFound:" + accessoryAddress + " features:" + features);
                  // An absent or empty features value skips queueing for this address. A failed or
                  // negative bit check does not skip it.
                  if (features.isEmpty()) {
                     continue;
                  }
                  try {
                     BigInteger featureBits = BonjourSession.parseFeatures(features);
                     // Feature bit advertised by accessories that support CarPlay control
                     if (BonjourSession.parseFeatures("0x2000000000").and(featureBits).compareTo(BigInteger.ZERO) > 0) {
                        session.carPlayFound = true;
                        AppUtils.logDebug("BonjourFoundSession", "has carplayControl feature");
                     }
                  } catch (Throwable e) {
                     AppUtils.logThrowable("BonjourFoundSession", e);
                  }
                  session.pendingAddresses.put(accessoryAddress);
               } catch (Throwable e) {
                  AppUtils.logThrowable("BonjourFoundSession", e);
               }
            }
         }
      }
   }
}

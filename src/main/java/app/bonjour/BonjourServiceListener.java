package app.bonjour;

import i4.u0_2;
import i4.w0_2;

import java.math.BigInteger;
import java.net.Inet6Address;

import app.util.AppUtils;

/**
 * Only a handles events; the other two callbacks ignore them.
 */
public final class BonjourServiceListener implements h4.e_2 {
   public final BonjourCleanupTask cleanupTask;

   public BonjourServiceListener(BonjourCleanupTask cleanupTask) {
      this.cleanupTask = cleanupTask;
   }

   @Override
   public final void b(u0_2 event) {
   }

   @Override
   public final void c(u0_2 event) {
   }

   @Override
   public final void a(u0_2 event) {
      BonjourSession session = this.cleanupTask.session;
      // Results are ignored once connected or stopped.
      if (!session.connected.get() && session.running.get()) {
         h4.d_2 info = event.c;
         int interfaceIndex = ((w0_2)info).j;
         Inet6Address[] addresses = info.a();
         if (addresses != null && addresses.length >= 1) {
            for (Inet6Address address : addresses) {
               try {
                  // The format is host%iface%index. Transport type 1 selects usb0 and anything
                  // else wlan0. SessionRunnable splits on % and checks the host part.
                  String accessoryAddress = address.getHostAddress() + "%"
                        + (session.state.transportType == 1 ? "usb0" : "wlan0") + "%" + interfaceIndex;
                  w0_2 serviceInfo = (w0_2)event.c;
                  String features;
                  synchronized (serviceInfo) {
                     byte[] value = (byte[])serviceInfo.p().get("features");
                     if (value == null) {
                        features = null;
                     } else if (value == n4.a_2.b) {
                        features = "true";
                     } else {
                        features = new String(value, 0, value.length, n4.a_2.d);
                     }
                  }
                  if (features == null) {
                     features = "";
                  }
                  AppUtils.logDebug("BonjourFoundSession", "addressFound:" + accessoryAddress + " features:" + features);
                  // Accessories with no features value are skipped and never queued.
                  if (features.isEmpty()) {
                     continue;
                  }
                  // A parse failure only skips the CarPlay check; the address is still queued.
                  try {
                     BigInteger featureBits = BonjourSession.parseFeatures(features);
                     // Feature bit advertised by accessories that support CarPlay control
                     if (BonjourSession.parseFeatures("0x2000000000").and(featureBits).compareTo(BigInteger.ZERO) > 0) {
                        // This ends the fallback wait in SessionRunnable. 0x2000000000 is bit 37,
                        // which is bit 5 of the high word in a "0xLOW,0xHIGH" value.
                        session.carPlayFound = true;
                        AppUtils.logDebug("BonjourFoundSession", "has carplayControl feature");
                     }
                  } catch (Throwable e) {
                     AppUtils.logThrowable("BonjourFoundSession", e);
                  }
                  // put on this unbounded queue does not block.
                  session.pendingAddresses.put(accessoryAddress);
               } catch (Throwable e) {
                  AppUtils.logThrowable("BonjourFoundSession", e);
               }
            }
         }
      }
   }
}

/*
 * Turns two system broadcasts into start commands for LorlaNorService. USB changes carry a
 * Connected flag and the raw Disposition int (-1 when absent); boot completion carries only the
 * aim. Unknown actions and a null action are ignored.
 */
package com.alvanor.lanberex.conn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbPortStatus;

import app.util.AppUtils;

/**
 * Forwards USB port changes and boot completion to LorlaNorService as "aim" extras.
 */
public class PcBroadcastReceiver extends BroadcastReceiver {

  public PcBroadcastReceiver() {
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    // Catches Throwable, so a failure such as a rejected startService is logged under the
    // receiver's tag instead of crashing the process.
    try{
      String action = intent.getAction();
      if (action == null) {
        return;
      }
      Intent startIntent;
      switch (action) {
        case "android.intent.action.pc.USB_CHANGED":
          UsbPortStatus portStatus = intent.getParcelableExtra("portStatus");
          int disposition = intent.getIntExtra("Disposition", -1);
          // A missing portStatus counts as disconnected and is logged, but the service is still
          // started.
          boolean connected = portStatus != null &&
              portStatus.isConnected();
          if (portStatus == null){
            AppUtils.logTrace("PcBroadcastReceiver","UsbPortStatus IS NULL");
          }
          startIntent = new Intent(context, LorlaNorService.class);
          startIntent.putExtra("aim", "PcUsbPortChanged");
          startIntent.putExtra("Connected", connected);
          startIntent.putExtra("Disposition", disposition);
          context.startService(startIntent);
          break;
        case "android.intent.action.BOOT_COMPLETED":
          startIntent = new Intent(context, LorlaNorService.class);
          startIntent.putExtra("aim", "BOOT_COMPLETED");
          context.startService(startIntent);
          break;
        default:
          break;
      }
    } catch (Throwable e){
      AppUtils.logThrowableWithTag(e,"PcBroadcastReceiver");
    }
  }
}

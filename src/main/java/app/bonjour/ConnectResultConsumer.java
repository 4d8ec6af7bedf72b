/*
 * Handles the outcome of a connect attempt, with the behaviour chosen by the constructor used. The
 * MessageTask form (kind 0) handles success: it marks the BonjourSession connected, disposes its
 * mDNS subscription, stores accessoryId as the session's ipAddress and posts a config change. The
 * ConnectionManager form (kind 1) handles failure by logging the throwable and posting a
 * StreamStartFailedEvent that carries code.
 */
package app.bonjour;

import io.reactivex.rxjava3.functions.Consumer;
import org.greenrobot.eventbus.EventBus;
import android.os.SystemClock;

import app.lanberex.MessageTask;

import app.model.EventConfigChanged;
import app.model.StreamStartFailedEvent;

import app.lorlanor.step.ConnectionManager;

import app.util.AppUtils;

import com.alvanor.lanberex.MainApplication;

public final class ConnectResultConsumer implements Consumer {
   public final String accessoryId;
   public final Object target;
   public final int kind;
   public final int code;

   public ConnectResultConsumer(int code, ConnectionManager connectionManager, String accessoryId) {
      this.kind = 1;
      this.target = connectionManager;
      this.code = code;
      this.accessoryId = accessoryId;
   }

   public ConnectResultConsumer(MessageTask messageTask, String accessoryId, int code) {
      this.kind = 0;
      this.target = messageTask;
      this.accessoryId = accessoryId;
      this.code = code;
   }

   @Override
   public final void accept(Object value) {
      switch (this.kind) {
      case 0: {
         MessageTask task = (MessageTask)this.target;
         String accessoryId = this.accessoryId;
         AppUtils.logEntry("BonjourFoundSession", "httpControlSession connect success");
         BonjourSession session = (BonjourSession)task.target;
         // compareAndSet lets only the first success proceed, so attempts on other addresses that
         // succeed later change nothing.
         if (session.connected.compareAndSet(false, true) && session.running.get()) {
            try {
               // Disposing runs the Single's finally step, which removes the mDNS listener and
               // closes the client.
               if (session.controlSession != null && !session.controlSession.isDisposed()) {
                  session.controlSession.dispose();
                  session.controlSession = null;
               }
            } catch (Throwable e) {
               AppUtils.logThrowable("BonjourFoundSession", e);
            }
            session.state.ipAddress = accessoryId;
            MainApplication.eventBus.post(new EventConfigChanged());

            long elapsed = SystemClock.elapsedRealtime() - session.startTime;
            // For example, startTime 1000 and a clock of 25000 give 24000 ms, which is over the
            // limit and gets logged.
            if (elapsed > 20000L) {
               AppUtils.logTrace("BonjourFoundSession", "Long findAccessoryIp founded used: " + elapsed + " ms");
            }
         }
         return;
      }
      default: {
         Throwable throwable = (Throwable)value;
         AppUtils.logThrowable("HTS07201758", throwable);
         EventBus bus = MainApplication.eventBus;
         StreamStartFailedEvent event = new StreamStartFailedEvent();
         event.value = this.code;
         bus.post(event);
         return;
      }
      }
   }
}

/*
 * Creates one immutable broadcast PendingIntent at construction and registers a non-exported
 * receiver for its action. Each tick posts a new TickEvent to the app event bus. cancelAlarm
 * cancels the alarm using that same intent and clears alarmStarted, while holding the instance
 * lock.
 */
package power;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import app.handlers.GenericTask;
import app.model.TickEvent;
import com.alvanor.lanberex.MainApplication;

/**
 * The auto power-off alarm: while started, the repeating alarm's broadcast reaches this manager's
 * receiver, which posts a TickEvent for the guard (held in task.payload) to check. lastDialogTime
 * is when the reboot alert was last shown (elapsed realtime).
 */
public final class AutoPowerManager {
    public static final String ACTION_TICK = "com.alvanor.lanberex.AUTO_POWER_TICK";

    public final Context context;
    public final GenericTask task;
    public final PendingIntent alarmIntent;
    public boolean alarmStarted;
    public boolean paused;
    public long lastDialogTime;

    public AutoPowerManager(Context context, GenericTask task) {
        this.context = context;
        this.task = task;
        // setPackage limits delivery of the tick to this app's own receivers.
        Intent intent = new Intent(ACTION_TICK).setPackage(context.getPackageName());
        // Request code 0 with an equal intent identifies the same PendingIntent, which is what
        // lets cancelAlarm match the scheduled alarm.
        this.alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent tick) {
                MainApplication.eventBus.post(new TickEvent());
            }
        }, new IntentFilter(ACTION_TICK), Context.RECEIVER_NOT_EXPORTED);
    }

    public synchronized void cancelAlarm() {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarmIntent);
        alarmStarted = false;
    }
}

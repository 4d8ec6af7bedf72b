/*
 * Background thread that watches charging, user activity and screen state for a service. It turns
 * the screen off when the device is idle, shuts down power-hungry features once, and drives an
 * auto power-off prompt. The constructor records its start timestamps, registers a screen on/off
 * receiver seeded with the current interactive state, builds an AutoPowerManager around a task
 * that carries this guard, and subscribes to the event bus. run loops every ten seconds and calls
 * updateUserActivity, which checkAutoPowerOff also calls on each TickEvent. checkAutoPowerOff then
 * reads the plugged and activity timestamps back through the task's payload to decide whether to
 * post an AutoPowerOffEvent.
 */
package app.lanberex;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.UserHandle;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import app.handlers.GenericTask;
import app.model.AutoPowerOffEvent;
import app.model.PowerEvent;
import app.model.TickEvent;
import power.AutoPowerManager;
import app.jalbevia.SystemUtils;
import app.util.AppUtils;

import com.alvanor.lanberex.Config;
import com.alvanor.lanberex.MainApplication;
import com.alvanor.lanberex.conn.LorlaNorService;

import java.util.concurrent.atomic.AtomicBoolean;

public final class LorlaNorServiceGuard extends Thread {
    /**
     * Last value of the power manager's user-activity stamp, compared against uptimeMillis in run.
     */
    public long lastUserActivityTime;
    /**
     * elapsedRealtime at which a change in lastUserActivityTime was last noticed. This puts it on
     * the same clock as unpluggedRealtime for the idle calculation.
     */
    public long lastUserActivityRealtime;
    public final ScreenStateReceiver screenReceiver;
    public final PowerManager powerManager;
    public final AutoPowerManager autoPowerManager;
    /**
     * Base time for the twenty-minute feature shutdown in run.
     */
    public long startRealtime;
    /**
     * elapsedRealtime of the latest change from plugged to unplugged, or the construction time if
     * none has happened yet.
     */
    public long unpluggedRealtime;
    public boolean plugged;
    /**
     * Setting this to true ends run after its current sleep.
     */
    public boolean stopped = false;
    public final LorlaNorService service;

    /**
     * Set as soon as closePowerConsumptionProjects starts, so run stops calling it even if the
     * shutdown throws partway through.
     */
    public final AtomicBoolean projectsClosed = new AtomicBoolean(false);

    public LorlaNorServiceGuard(LorlaNorService service) {
        this.startRealtime = SystemClock.elapsedRealtime();
        this.unpluggedRealtime = SystemClock.elapsedRealtime();
        this.lastUserActivityRealtime = SystemClock.elapsedRealtime();
        this.lastUserActivityTime = SystemClock.uptimeMillis();
        this.plugged = false;
        this.service = service;
        this.powerManager = (PowerManager) service.getSystemService("power");
        ScreenStateReceiver receiver = new ScreenStateReceiver();
        receiver.screenOn = false;
        screenReceiver = receiver;
        // Seeds screenOn from the current interactive state before registering, so the value is
        // right before any screen broadcast arrives.
        boolean interactive = ((PowerManager) service.getSystemService("power")).isInteractive();
        screenReceiver.screenOn = interactive;
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SCREEN_ON");
        filter.addAction("android.intent.action.SCREEN_OFF");
        service.registerReceiver(screenReceiver, filter);
        // checkAutoPowerOff later reads the payload of this task as the guard.
        autoPowerManager = new AutoPowerManager(service, new GenericTask(17, this));
        // Registration routes PowerEvent and TickEvent posts to the @Subscribe methods below.
        MainApplication.eventBus.register(this);
    }

    /**
     * Disables location unless the config keeps GPS on, and enters airplane mode unless the config
     * is a debug one or forbids it. If the SDK option is set, it asks another package's call
     * service to stop, and it resets the LEDs when they are visible.
     */
    public final void closePowerConsumptionProjects() {
        AppUtils.logDebug("LorlaNorServiceGuard", "closePowerConsumptionProjects");
        projectsClosed.set(true);
        LorlaNorService svc = service;
        Config config = MainApplication.getConfig(svc);
        if (!config.isNotOffGps()) {
            LocationManager locationManager = (LocationManager) svc.getSystemService("location");
            locationManager.setLocationEnabledForUser(false, UserHandle.SYSTEM);
        }
        if (!((MainApplication) svc.getApplication()).isDebugConfig() && !config.isNotEnterAirplane()) {
            SystemUtils.setAirplaneMode(svc, true);
        }
        if (config.isWithGocSdk()) {
            Intent intent = new Intent("com.alvanor.blecall.intent.CallService");
            intent.setPackage("com.alvanor.blecall");
            intent.putExtra("aim", "com.alvanor.blecall.intent.StopService");
            LorlaNorService.postStartService(intent);
        }
        if (config.isLedVisible()) {
            SystemUtils.resetLeds();
        }
    }

    @Subscribe
    public void startAutoPowerAlarm(PowerEvent event) {
        AutoPowerManager manager = autoPowerManager;
        synchronized (manager) {
            if (!manager.alarmStarted && !manager.paused) {
                if (MainApplication.getConfig(manager.context).isAutoPowerOff()) {
                    AlarmManager alarmManager = (AlarmManager) manager.context.getSystemService("alarm");
                    long alarmTime = SystemClock.elapsedRealtime() + 120000L;
                    alarmManager.setInexactRepeating(2, alarmTime, 120000L, manager.alarmIntent);
                    manager.alarmStarted = true;
                    AppUtils.logDebug("AutoPowerManager", "startAutoPowerAlarmNotify");
                }
            }
        }
    }

    @Subscribe
    public void checkAutoPowerOff(TickEvent event) {
        updateUserActivity();
        AutoPowerManager manager = autoPowerManager;
        Context ctx = manager.context;
        Config config = MainApplication.getConfig(ctx);
        if (!config.isAutoPowerOff()) {
            manager.cancelAlarm();
            return;
        }
        GenericTask task = manager.task;
        LorlaNorServiceGuard guard = (LorlaNorServiceGuard) task.payload;
        if (guard.plugged || guard.service.projectStarted.get()) return;

        Intent batteryIntent = ctx.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        int level = -1;
        if (batteryIntent != null) {
            level = batteryIntent.getIntExtra("level", -1);
        }
        // With a limit of 20, a level of 25 returns and 18 continues. A missing battery intent
        // leaves -1, which continues unless the limit is below -1.
        if (level == 100 || level > config.getAutoPowerOffLevel()) return;

        // Idle time counts from the latest of unplugging, user activity and the last dialog
        long now = SystemClock.elapsedRealtime();
        LorlaNorServiceGuard guardForTimes = (LorlaNorServiceGuard) task.payload;
        long lastActiveRealtime = Math.max(guardForTimes.unpluggedRealtime, guardForTimes.lastUserActivityRealtime);
        long sinceDialog = Math.max(manager.lastDialogTime, lastActiveRealtime);
        // For example, unplugged at 1,000,000 ms, last activity at 1,300,000, last dialog at
        // 1,200,000 and now 1,900,000 give an idle time of 600,000, which must exceed
        // getAutoPowerOffTime.
        long idle = now - sinceDialog;
        if (idle <= config.getAutoPowerOffTime()) return;

        AppUtils.logDebug("AutoPowerManager", "Show RebootAlertDialog");
        // Stamping the dialog time restarts the idle window, so the next prompt needs another full
        // timeout of inactivity.
        manager.lastDialogTime = now;
        LorlaNorServiceGuard guardCheck = (LorlaNorServiceGuard) task.payload;
        if (!guardCheck.screenReceiver.screenOn) {
            SystemUtils.setScreenInteractive(ctx, true);
        }
        EventBus bus = MainApplication.eventBus;
        int time = config.getAutoPowerOffTime();
        AutoPowerOffEvent off = new AutoPowerOffEvent();
        off.time = time;
        bus.post(off);
    }

    /**
     * Synchronized because run and the event-bus subscriber both call it. Any nonzero "plugged"
     * extra counts as charging, and a missing intent counts as unplugged.
     */
    public final synchronized void updateUserActivity() {
        Intent intent = service.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        boolean isPlugged = intent != null && intent.getIntExtra("plugged", -1) != 0;
        // Only a change from true to false moves unpluggedRealtime. For example, unplugging at
        // 5,000,000 ms stores 5,000,000, and staying unplugged keeps that value.
        if (!isPlugged && plugged) {
            unpluggedRealtime = SystemClock.elapsedRealtime();
        }
        plugged = isPlugged;

        long lastActivity = getLastUserActivityTime(powerManager);
        // The stamp is only checked for change. The time of a change is taken on elapsedRealtime
        // so that it can be compared with unpluggedRealtime.
        if (lastActivity != lastUserActivityTime) {
            lastUserActivityRealtime = SystemClock.elapsedRealtime();
        }
        lastUserActivityTime = lastActivity;
    }

    /**
     * getLastUserActivityTime() is a ROM-only PowerManager call, reached by reflection; where the
     * ROM lacks it the stamp stays as last seen.
     */
    private long getLastUserActivityTime(PowerManager pm) {
        try {
            return (Long) PowerManager.class.getMethod("getLastUserActivityTime").invoke(pm);
        } catch (ReflectiveOperationException e) {
            return lastUserActivityTime;
        }
    }

    @Override
    public final void run() {
        Thread.currentThread().setName("LorlaNorServiceGuard");
        while (!stopped) {
            try {
                Thread.sleep(10000L);
            } catch (InterruptedException ignored) {
            }
            updateUserActivity();
            ScreenStateReceiver receiver = screenReceiver;
            if (!receiver.screenOn && service.projectStarted.get()) {
                SystemUtils.setScreenInteractive(service, true);
            }
            // Charging or an active project skips both idle actions for this round.
            if (plugged || service.projectStarted.get()) continue;
            // Turn the screen off after two minutes without user activity
            if (receiver.screenOn) {
                // For example, activity at 1,000,000 and now 1,130,000 give 130,000, which exceeds
                // 120,000, so the screen goes off unless screenNoSleep is set.
                long idle = SystemClock.uptimeMillis() - lastUserActivityTime;
                if (idle > 120000L && !MainApplication.getConfig(service).isScreenNoSleep()) {
                    SystemUtils.setScreenInteractive(service, false);
                }
            }
            // Twenty minutes after the guard started, shut down power-hungry features once
            if (!projectsClosed.get()) {
                // Failures are swallowed. Because projectsClosed is already set on entry, a failed
                // shutdown is not retried.
                try {
                    long since = SystemClock.elapsedRealtime() - startRealtime;
                    if (since > 1200000L) {
                        closePowerConsumptionProjects();
                    }
                } catch (Throwable ignored) {
                }
            }
        }
    }
}

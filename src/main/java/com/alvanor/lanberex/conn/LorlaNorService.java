/*
 * Keeps the running service reachable through the static instance field. The static post helpers
 * read that field on the main thread, so code without a context can still send broadcasts and
 * start services. onCreate builds its parts in a fixed order: instance and startTime first, then
 * the connection manager, binder, receiver, power guard, HID reader and notice service, then bus
 * registration, the media watcher and the command server. onStartCommand dispatches on the aim.
 * onUsbPortChanged makes one CarConnectionController per plug-in and posts a detach on unplug, and
 * enterIdleState later clears the controller. Event-bus commands become confirm dialogs drawn over
 * other apps, and onDestroy undoes the registrations made in onCreate.
 */
package com.alvanor.lanberex.conn;

import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.session.MediaSessionManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import app.bonjour.CommandServer;
import app.bonjour.ServerStopCallback;
import app.handlers.GenericTask;
import app.lanberex.MediaCollectCallback;
import app.lanberex.MusicCollectController;
import app.lanberex.SessionsChangedListener;
import app.lanberex.TrackInfo;
import app.model.AutoPowerOffEvent;
import app.model.CarModeCommand;
import app.model.OriginSystemCommand;
import app.model.PowerEvent;
import app.model.RomUpdateEvent;
import app.pc.DialogClickHandler;
import app.pc.PcServiceCallback;
import app.pc.PcServiceRunnable;
import com.alvanor.lanberex.R;
import org.greenrobot.eventbus.Subscribe;
import app.device.DeviceInfoUploader;
import app.jalbevia.SystemUtils;
import app.lanberex.LorlaNorServiceGuard;
import app.pc.LorlaNorStub;
import app.pc.PcBroadcastReceiver;
import app.pc.FlagHolder;
import app.pc.SessionState;
import app.ui.NotifyService;
import app.pc.StateEntry;
import app.pc.StateSnapshot;
import app.model.AccessoryDetachedEvent;
import app.zenmeren.CarConnectionController;
import com.alvanor.lanberex.LocalConfig;
import com.alvanor.lanberex.MainApplication;
import connection.ConnectionManager;
import app.registry.SchedulerHolder;
import app.util.AppUtils;
import com.alvanor.lanberex.conn.system.HidgReader;
import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The main service. Receivers and screens start it with an "aim" extra; it runs the car connection
 * while the box is plugged into the car, and posts broadcasts and service starts for code that has
 * no context of its own.
 */
public class LorlaNorService extends Service {
    /** Wall-clock seconds at which the service was created (the trial prompt compares saved times with it). */
    public static long startTime;

    /** Home app to restore after a switch to the stock launcher; LauncherSwitchTask saves the current one here. */
    public static String LAUNCHER_PACKAGE = "com.okcaros.launcher";

    /** The running service, the context the static post methods use. */
    public static LorlaNorService instance;

    /**
     * A main-looper handler shared by every instance. The post helpers run their work on it, and
     * the prompts use it so their dialogs are built on the UI thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Set while a projection session runs; cleared when the session goes idle. */
    public final AtomicBoolean projectStarted = new AtomicBoolean(false);

    /** Lets only one thread run the idle transition. */
    public final AtomicBoolean busy = new AtomicBoolean(false);

    /**
     * Created and started in onCreate. onDestroy undoes its stopped flag, its screen receiver and
     * its bus registration.
     */
    public app.lanberex.LorlaNorServiceGuard powerGuard;

    /** What PcServiceRunnable kind 0 works on (the media stop and its context holder). */
    public ConnectionManager connectionManager;

    /** The started command server, kept by PcServiceCallback kind 2. */
    public CommandServer deferredInit;

    /** Set by PcServiceRunnable kind 1 once the USB port is set up for the car. */
    public boolean usbPortReady;

    /** The binder handed to other apps (ILorlaNorService). */
    public LorlaNorStub stub;

    /** The vendor and system broadcasts the service handles. */
    public PcBroadcastReceiver pcReceiver;

    /** Follows the active media session and broadcasts what is playing (VC_MEDIA_INFO, VC_MEDIA_THUMB_INFO). */
    public MusicCollectController musicController;

    /** Set in onDestroy. */
    public volatile boolean destroyed;

    /** The port the command server listens on (advertised over NSD), 0 until it is bound. */
    public volatile int commandPort;
    /** The trial notice on the car screen (overlay, hint text, countdown) on each video start. */
    public NotifyService notifyService;

    /** The actions PcBroadcastReceiver handles (PC_DEBUG_FORCE_STOP exits the process). */
    static final String[] PC_ACTIONS = {
            "android.intent.action.pc.PC_DEBUG_FORCE_STOP", "android.intent.action.pc.PC_ATTACHED",
            "android.hardware.usb.action.USB_DEVICE_ATTACHED", "android.hardware.usb.action.USB_DEVICE_DETACHED",
            "android.intent.action.pc.PC_HID_IAP_START", "android.intent.action.pc.PC_USB_STATE_DISCONNECTED",
            "android.intent.action.pc.PC_USB_STATE_CONFIGURED", "pc.intent.action.MEDIA_KEY",
            "android.intent.action.pc.PC_PHONE_CALL_STATE_UPDATE", "android.intent.action.SCREEN_ON",
            "android.intent.action.SCREEN_OFF", "android.intent.action.ACTION_SHUTDOWN",
            "android.intent.action.pc.DONE_PREINSTALL", "android.intent.action.pc.SCREEN_ORIENTATION_TOGGLE",
            "android.intent.action.pc.SCREEN_ORIENTATION_CHANGE", "android.intent.action.pc.TOP_KEY",
            "android.intent.action.pc.MUSIC_BTN", "android.intent.action.pc.MAP_BTN",
            "pc.intent.action.REQ_DEVICE_ID", "pc.intent.action.pc.requestAudioFocusCalled",
            "com.alvanor.lanberex.intent.UpdateConfig", "android.net.wifi.WIFI_STATE_CHANGED",
            "android.bluetooth.adapter.action.STATE_CHANGED", "pc.intent.action.FREEFORM_CONTROL",
            "org.lineageos.updater.action.FOUND_ROM_UPDATE",
            "pc.intent.action.pc.PC_SPECIAL_AUDIO_START", "pc.intent.action.pc.PC_SPECIAL_AUDIO_STOP"};

    /** Starts the service with the given aim. */
    public static void sendAim(Context context, String aim) {
        Intent intent = new Intent(context, LorlaNorService.class);
        // Every start goes through onStartCommand, which reads this extra to choose the action.
        // Starting a service that is already running creates no new instance.
        intent.putExtra("aim", aim);
        context.startService(intent);
    }

    /** Starts a service from the running service's context on the main thread. */
    public static void postStartService(Intent intent) {
        mainHandler.post(() -> {
            // instance is read when the task runs, not when it is posted, so if the service is
            // destroyed in between, the intent is dropped with a warning.
            LorlaNorService service = instance;
            if (service == null) {
                AppUtils.logWarn("LorlaNorService", "postStartService without service: " + intent);
                return;
            }
            service.startService(intent);
        });
    }

    /** Sends a broadcast from the running service's context on the main thread. */
    public static void postBroadcast(Intent intent) {
        mainHandler.post(() -> {
            LorlaNorService service = instance;
            if (service == null) {
                AppUtils.logWarn("LorlaNorService", "postBroadcast without service: " + intent);
                return;
            }
            service.sendBroadcast(intent);
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // instance is set first so the post helpers work while the rest of onCreate runs.
        instance = this;
        // Example: 12,345,678 ms is stored as 12,345; the milliseconds are truncated.
        startTime = System.currentTimeMillis() / 1000L;
        connectionManager = new ConnectionManager(this);
        stub = new LorlaNorStub(this);
        pcReceiver = new PcBroadcastReceiver();
        pcReceiver.service = this;
        IntentFilter filter = new IntentFilter();
        // The filter is built only from PC_ACTIONS, so an action reaches the receiver only if it
        // is listed there.
        for (String action : PC_ACTIONS) {
            filter.addAction(action);
        }
        // RECEIVER_EXPORTED lets broadcasts from the system and from other apps reach this
        // runtime-registered receiver.
        registerReceiver(pcReceiver, filter, Context.RECEIVER_EXPORTED);
        powerGuard = new LorlaNorServiceGuard(this);
        powerGuard.start();
        startHidgReader();
        notifyService = new NotifyService(this);
        AppUtils.logDebug("LorlaNorService", "onCreate");
        // Registration lets the @Subscribe prompt handlers below receive their events. onDestroy
        // unregisters right after setting destroyed.
        MainApplication.eventBus.register(this);
        // The guard's handler starts the auto power-off alarm if the config asks for it.
        MainApplication.eventBus.post(new PowerEvent());
        startMusicCollect();
        // The command server starts last. Its binding runs on the secondary scheduler, so onCreate
        // returns before the port is known, and commandPort stays 0 until then.
        startCommandServer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Under START_STICKY, a service recreated after its process was killed can get a null
        // intent; that becomes a null aim here and does nothing.
        String aim = intent == null ? null : intent.getStringExtra("aim");
        AppUtils.logDebug("LorlaNorService", "aim: " + aim);
        if (aim != null) {
            switch (aim) {
                case "PcUsbPortChanged":
                    // A missing "Connected" extra reads as false and is handled as an unplug. A
                    // missing "Disposition" reads as -1, which only reaches the log.
                    onUsbPortChanged(intent.getBooleanExtra("Connected", false), intent.getIntExtra("Disposition", -1));
                    break;
                case "request_report_device_info":
                    reportDeviceInfo();
                    break;
                case "BOOT_COMPLETED":
                    // The post-boot USB set-up (its uptime check covers a late restart too).
                    new Thread(new PcServiceRunnable(this, 1)).start();
                    break;
                default:
                    // "rfa" (sent for non-pro users only) and START_SALE_MODE have no behaviour
                    // in the tree: they are logged above.
                    break;
            }
        }
        // START_STICKY asks the system to recreate the service after its process is killed.
        return START_STICKY;
    }

    /** The car connection while the box is plugged in; enterIdleState drops it. */
    public volatile CarConnectionController controller;

    /** Numbers the connections (CarConnectionController.connectionId). */
    public long lastConnectionId;

    /**
     * The single point where the car connection starts and stops with the USB port. Plugged in, one
     * CarConnectionController is made for the connection, with the session state its sessions read
     * before their first event, and the reset starts the head unit's discovery (PcServiceRunnable 3
     * posts EventReset). Unplugged, the detach stops every session; the stop ends in enterIdleState.
     */
    public void onUsbPortChanged(boolean connected, int disposition) {
        AppUtils.logDebug("LorlaNorService", "usb port connected=" + connected + " disposition=" + disposition);
        // An unplug with no controller does nothing. With one, the detach event goes on the bus,
        // and the controller stays set until enterIdleState clears it.
        if (!connected) {
            if (controller != null) {
                MainApplication.eventBus.post(new AccessoryDetachedEvent());
            }
            return;
        }
        // A plug-in report while a connection exists is ignored, so a repeated broadcast does not
        // start a second controller.
        if (controller != null) {
            return;
        }
        // Pre-increment numbers connections from 1: the first plug-in after start gets id 1, the
        // next gets 2.
        CarConnectionController connection = new CarConnectionController(++lastConnectionId, this);
        SessionState state = connection.sessionState;
        state.transport = new FlagHolder();
        // videoOn starts false, and each connection gets fresh flags instead of the previous
        // connection's.
        state.transport.videoOn = new AtomicBoolean(false);
        // The three app states (phone call, speech, turn-by-turn) and the two resources (main audio,
        // main screen), as StateSnapshot.toInfoData and MessageProcessor read them.
        StateSnapshot modes = new StateSnapshot();
        modes.first = new StateEntry(2, 0);
        modes.second = new StateEntry(1, 0);
        modes.third = new StateEntry(3, 0);
        modes.fifth = new StateEntry(2, 1);
        modes.fourth = new StateEntry(1, 1);
        state.modes = modes;
        // A new random UUID for each connection, so successive plug-ins do not share a session id.
        state.sessionUuid = UUID.randomUUID().toString();
        // The volatile write comes after the state is filled in, so a thread that reads controller
        // sees the completed connection.
        controller = connection;
        projectStarted.set(true);
        // iAP2 first where the car's USB accessory link opens: the car's authentication of the box
        // posts the reset (sessionMode 1); without the link the reset runs at once
        if (!connection.usbLink.connect()) {
            new Thread(new PcServiceRunnable(this, 3)).start();
        }
    }

    /** Registers the device with the backend again (the device info DeviceInfoUploader sends). */
    public void reportDeviceInfo() {
        // The upload runs on the secondary scheduler. Success and failure are only logged, and the
        // returned Disposable is not kept, so nothing here can cancel the upload.
        Single.create(new DeviceInfoUploader(this)).subscribeOn(SchedulerHolder.secondaryScheduler)
                .subscribe(res -> AppUtils.logDebug("LorlaNorService", "device info reported"),
                        error -> AppUtils.logThrowable("LorlaNorService", (Throwable) error));
    }

    /**
     * Called once the projection's sessions have stopped: the ended connection is dropped, so the
     * next plug-in starts a new one, and the media stop runs (PcServiceRunnable 0).
     */
    public void enterIdleState() {
        AppUtils.logDebug("LorlaNorService", "enterIdleState");
        // Cleared before the media stop, so a plug-in that arrives meanwhile can build a new
        // controller.
        controller = null;
        // run() is called directly, so the media stop runs on the caller's thread and finishes
        // before this method returns; the other PcServiceRunnable kinds here run on new threads.
        new PcServiceRunnable(this, 0).run();
    }

    /** Sends a key (the media keys: play, pause, stop, next, previous) as a press and a release. */
    public void dispatchKeyCode(int keyCode) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Both a press and a release are sent, with the same key code, so the receiving player
        // sees a complete keystroke.
        audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** ACTION_SHUTDOWN: the guard loop ends, so it no longer wakes the screen while the box powers off. */
    public void prepareShutdown() {
        LorlaNorServiceGuard guard = powerGuard;
        if (guard != null) {
            guard.stopped = true;
        }
    }

    /** The box's top key (action 1 = released): a tap wakes the screen. */
    public void onKeyTap(int action) {
        SystemUtils.setScreenInteractive(this, true);
    }

    /** Binds the USB gadget for the car connection (vendor.pc.pccall = udc1). */
    public void configureUsbFunctions() {
        SystemUtils.setUsbPcCall(true);
    }

    /** Applies the car screen's size and density last stored in the local config. */
    public void applyScreenSettings() {
        LocalConfig localConfig = MainApplication.getLocalConfig(this);
        // The three values come from the local config's wm fields, which are 0 until something
        // stores them.
        SystemUtils.applyScreenParams(this, localConfig.getWmWidth(), localConfig.getWmHeight(), localConfig.getWmDensity());
    }

    /** Builds the now-playing watcher and follows the active media sessions. */
    void startMusicCollect() {
        // context, callback and track info are set before the listener is attached, so the first
        // callback already finds them.
        MusicCollectController controller = new MusicCollectController();
        controller.context = this;
        controller.callback = new MediaCollectCallback(controller);
        controller.trackInfo = new TrackInfo(0);
        musicController = controller;
        MediaSessionManager manager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
        // The listener is attached before the current sessions are read, so a change between the
        // two calls still reaches the controller.
        manager.addOnActiveSessionsChangedListener(new SessionsChangedListener(controller), null);
        // A copy, because releaseController clears the list it was given.
        controller.updateSessions(new ArrayList<>(manager.getActiveSessions(null)));
    }

    /**
     * Starts the command server: binds it on a free port, advertises the port over NSD, then
     * hands the server to PcServiceCallback kind 2 (kind 1 on failure).
     */
    void startCommandServer() {
        CommandServer server = new CommandServer();
        // One ServerStopCallback serves twice in the chain: as the flatMap step after binding and
        // as the doOnError consumer.
        ServerStopCallback steps = new ServerStopCallback(server, this);
        // GenericTask 22 emits the bound port, which is stored in commandPort before the NSD step
        // runs. subscribeOn moves the whole chain, binding included, to the secondary scheduler.
        // With no observeOn, the PcServiceCallback results also arrive on that scheduler.
        Single.create(new GenericTask(22, server))
                .doOnSuccess(port -> commandPort = (Integer) port)
                .flatMap(steps)
                .map(registered -> (Object) server)
                // a server that comes up after onDestroy is stopped at once
                .doOnSuccess(started -> {
                    if (destroyed) {
                        server.stop(this);
                    }
                })
                .doOnError(steps)
                .subscribeOn(SchedulerHolder.secondaryScheduler)
                .subscribe(new PcServiceCallback(this, 2), new PcServiceCallback(this, 1));
    }

    /** The guard found the box idle on battery: asks before powering off (confirm shuts down). */
    @Subscribe
    public void onAutoPowerOff(AutoPowerOffEvent event) {
        // EventBus calls subscribers on the posting thread by default, so the dialog is built on
        // the main thread through mainHandler.
        mainHandler.post(() -> showPrompt(R.string.autoPowerOffTitle, R.string.autoPowerOffTip,
                (dialog, which) -> new PcServiceCallback(this, 0).accept(null), new DialogClickHandler(this, 0)));
    }

    /** The CarMode alias: asks, then applies the car screen's size and density. */
    @Subscribe
    public void onCarMode(CarModeCommand command) {
        mainHandler.post(() -> showPrompt(R.string.carModeTitle, R.string.carModeTip,
                new DialogClickHandler(this, 3), new DialogClickHandler(this, 2)));
    }

    /** The OriginSystem alias: asks, then resets size and density and switches to the stock launcher. */
    @Subscribe
    public void onOriginSystem(OriginSystemCommand command) {
        mainHandler.post(() -> showPrompt(R.string.originSystemTitle, R.string.originSystemTip,
                new DialogClickHandler(this, 5), new DialogClickHandler(this, 4)));
    }

    /** The ROM updater found an update: offers the system update settings. */
    @Subscribe
    public void onRomUpdate(RomUpdateEvent event) {
        mainHandler.post(() -> showPrompt(R.string.romUpdateTitle, R.string.romUpdateTip,
                new DialogClickHandler(this, 7), new DialogClickHandler(this, 6)));
    }

    /** A confirm dialog over other apps (2038 is TYPE_APPLICATION_OVERLAY), as UpdateCheckHandler shows its own. */
    Dialog showPrompt(int title, int message, DialogInterface.OnClickListener confirm,
            DialogInterface.OnClickListener cancel) {
        Dialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.OkNormalDialog)).setTitle(title)
                .setMessage(message).setPositiveButton(R.string.ok, confirm).setNegativeButton(R.string.cancel, cancel).create();
        // Not cancelable: the back key and taps outside do not dismiss it, so only one of the two
        // buttons can close it.
        dialog.setCancelable(false);
        // The window type is set before show because it cannot change once the window is added.
        // Drawing over other apps also needs the overlay permission.
        dialog.getWindow().setType(2038);
        dialog.show();
        return dialog;
    }

    /** The iAP2 responder on the USB HID gadget (HidIapStartEvent starts it, UsbDisconnectedEvent stops it). */
    public HidgReader hidgReader;

    private void startHidgReader() {
        hidgReader = new HidgReader(this);
    }

    /** A destroyed service's reader stops and leaves the bus, so a restarted service has the only one. */
    private void stopHidgReader() {
        // Called from onDestroy, after the service has left the bus.
        hidgReader.stopReader();
        MainApplication.eventBus.unregister(hidgReader);
    }

    @Override
    public void onDestroy() {
        // Set first, through the volatile field, so the command-server chain on the other thread
        // sees it as early as possible.
        destroyed = true;
        // Leaving the bus first stops new prompts from being queued during the teardown.
        MainApplication.eventBus.unregister(this);
        if (musicController != null) {
            musicController.releaseController();
        }
        // deferredInit stays null until the server chain delivers the server, so a server still
        // binding is handled by the destroyed check in that chain.
        if (deferredInit != null) {
            deferredInit.stop(this);
        }
        stopHidgReader();
        unregisterReceiver(pcReceiver);
        LorlaNorServiceGuard guard = powerGuard;
        // The guard's loop flag, screen receiver and bus registration are all undone here.
        guard.stopped = true;
        unregisterReceiver(guard.screenReceiver);
        MainApplication.eventBus.unregister(guard);
        notifyService.stop();
        super.onDestroy();
        // Cleared only if the field still points to this service, so a newer instance already
        // stored there is kept.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind receives the same stub, created in onCreate.
        return stub;
    }
}

/*
 * Coordinates one car connection: it subscribes to the shared EventBus and turns events into
 * starts and stops of the video stream, the main audio stream, a special audio session, and the
 * NMEA and postman sessions. Stream requests are built as property-list dictionaries tagged with a
 * type (100 for main audio, 110 for video) and posted on the bus. The video, main-audio and
 * special-audio methods then poll a flag every millisecond until another handler flips it or
 * running goes false. AtomicBoolean guards keep one start or stop of each kind at a time, and each
 * stop waits for a start that is still in progress. The constructor builds the dependency graph,
 * registers on the bus and sets running; stopCurrentConnection clears running and unregisters,
 * which ends every wait loop.
 */
package app.zenmeren;

import app.pc.NowPlayingInfo;
import app.pc.FlagHolder;
import app.pc.SessionState;
import app.pc.StateEntry;

import android.app.UiModeManager;
import android.content.Intent;
import android.media.MediaCodec;
import android.os.Bundle;
import android.os.SystemClock;

import app.model.BooleanHolder;
import app.model.NightModeEvent;
import app.model.SessionStateEvent;
import app.model.EventAccessoryRequest;
import app.model.EventAudioIdle;
import app.model.EventAudioSettings;
import app.model.EventConfigChanged;
import app.model.EventConnectionTimeout;
import app.model.EventDisplayRefresh;
import app.model.EventDisplaySize;
import app.model.EventGpsStart;
import app.model.EventLocalConfigLoaded;
import app.model.EventLocationUpdate;
import app.model.EventMainScreenStart;
import app.model.EventMediaStop;
import app.model.EventNmeaStop;
import app.model.EventPowerState;
import app.model.EventReconnect;
import app.model.EventRestartRequest;
import app.model.EventReset;
import app.model.EventSpecialAudioStop;
import app.model.EventStopAudio;
import app.model.EventStreamState;
import app.model.EventPostmanStop;
import app.model.EventPostmanToggle;
import app.model.EventVideoStop;
import app.model.EventEncoderSync;
import app.model.IndexedNode;
import app.model.IndexedSetNode;
import app.model.VoiceActionEvent;
import app.model.AudioFocusEvent;
import app.model.StreamStartFailedEvent;
import app.model.IntPairWithName;
import app.model.VideoRotationEvent;
import app.model.SpecialAudioDisconnectedEvent;
import app.model.SpecialAudioStartFailedEvent;
import app.model.LongIntPair;
import app.model.NameSizeTime;
import app.model.ModesChangedEvent;
import app.model.NowPlayingEvent;
import app.model.TimestampedName;
import app.model.AccessoryDetachedEvent;

import com.alvanor.lanberex.Config;
import com.alvanor.lanberex.LocalConfig;
import com.alvanor.lanberex.MainApplication;
import com.alvanor.lanberex.UserInfo;
import com.alvanor.lanberex.conn.LorlaNorService;
import com.alvanor.lanberex.conn.session.audio.MainAudioSendSession;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.iap.AudioStatusReport;
import app.bonjour.BonjourSession;
import app.event.EventSession;
import app.lorlanor.step.ConnectionManager;
import app.sls.ErrorCodeException;
import app.jalbevia.SystemUtils;
import app.util.AppUtils;
import app.util2.CommonUtilKt;
import app.ui.EventVideoStartAck;
import app.ui.EventVideoStopped;
import app.ui.TimestampHolder;
import torvanix.PostmanSession;
import quarenia.SpecialAudioStreamSession;
import app.di.ComponentGraph;
import app.di.ComponentProvider;
import app.di.GraphBuilder;
import nmea.NmeaSession;
import capture.AudioCapture;
import app.sender.AudioSender;
import recorder.EncoderSyncRequest;
import recorder.VideoEncoder;
import usbsession.AccessoryBulkReader;
import usbsession.UsbConnectionSession;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.ThreadMode;

/**
 * Контроллер сессии подключения к автомобилю.
 * Отвечает за:
 * - подписку на события шины и маршрутизацию действий;
 * - запуск/остановку видеопотока, медиа-аудио, специальных аудиопотоков и сервисных сессий (PostmanSession, NMEA).
 *
 * Жизненный цикл: создаём DI-граф, подписываемся на шину событий.
 */
public final class CarConnectionController {

    public static String headUnitManufacturer = "";
    public static String headUnitModel = "";

    /**
     * Identifies this controller on the bus. stopCurrentConnection acts only on a LongIntPair
     * whose time equals it, and onConnectionTimeout and onDisconnectOnce put it into the pairs
     * they post.
     */
    public final long connectionId;

    /** DI-граф контроллера: сервисы и состояние сессии. */
    public final ComponentGraph dependencies;

    /** Основной сервис Android. */
    public final LorlaNorService service;

    /**
     * Taken from the graph's usbSession provider in the constructor, like the other final
     * components.
     */
    public final UsbConnectionSession usbLink;

    /**
     * Started by onLocationUpdate, and only when the session's linkType is 1.
     */
    public final AccessoryBulkReader bulkReader;

    /** Состояние сессии. */
    public final SessionState sessionState;

    public final AudioCapture audioCapture;

    /**
     * Started each time an EventLocalConfigLoaded arrives.
     */
    public final EventSession eventSession;

    public final BonjourSession bonjourSession;

    /**
     * Its connectService supplies the LocalConfig written in applyDisplaySize, and onConfigChanged
     * starts it again on every config change.
     */
    public final ConnectionManager configManager;

    /** Сессия отправки основного аудио. */
    public MainAudioSendSession audioSendSession = null;

    /**
     * Volatile because stopVideoStream, onStreamStarted and stopCurrentConnection read or clear it
     * from different threads. stopVideoStream stops it with code 0 and then nulls it.
     */
    public volatile AudioSender videoSender = null;

    /** Кодировщик видеопотока. */
    public VideoEncoder videoEncoder = null;

    /** Если true — активен видеопоток. */
    public volatile boolean encoding = false;

    /** Вспомогательные потоки: специальное аудио (телефон/голос). */
    public SpecialAudioStreamSession specialAudioSession = null;

    /**
     * Non-null only between a start in togglePostmanSession and a stop. Both stop paths call
     * stop(0) and then null the field.
     */
    public PostmanSession postmanSession = null;

    /** Отправка NMEA. */
    public NmeaSession nmeaSession = null;

    /**
     * Set once by onDisconnectOnce. After that, further detach events and every location update
     * are ignored.
     */
    public volatile boolean stopRequested = false;
    public final AtomicInteger activeSessions = new AtomicInteger(0);
    /**
     * Set true at the end of the constructor and cleared by stopCurrentConnection. Every polling
     * loop in this class checks it, so waits end once the connection stops.
     */
    public final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * elapsedRealtime of the last successful media start in startMainAudio. onAudioFocusChanged
     * compares against it for its restart gate.
     */
    public long lastStartTime = 0L;
    /**
     * Set by onAudioFocusChanged when a value-3 event finds no active media. While it is true,
     * further value-3 events return at once.
     */
    public boolean fallbackActive = false;
    /**
     * onAudioFocusChanged does nothing while this is false.
     */
    public boolean enabled = false;
    /**
     * Set by onVideoStartAck when an ack arrives within 10 seconds. While it is true,
     * startVideoStream no longer posts the BooleanHolder or TimestampHolder.
     */
    public boolean quickRetry = false;
    /**
     * Chosen once in the constructor. When true, startVideoStream skips the same prompt events
     * that quickRetry suppresses.
     */
    public final boolean skipPrompt;

    // ---- Флаги запуска/остановки потоков ----
    public final AtomicBoolean videoStarting = new AtomicBoolean(false);
    /**
     * Held by stopVideoStream for its whole run. startVideoStream refuses to start while it is
     * set.
     */
    public final AtomicBoolean videoStopping = new AtomicBoolean(false);
    /**
     * Held by startMainAudio from its request until its result is known. stopMainAudio waits for
     * it to clear before sending a stop.
     */
    public final AtomicBoolean audioStarting = new AtomicBoolean(false);
    /**
     * Held by stopMainAudio. startMainAudio returns false while it is set, and a second concurrent
     * stopMainAudio returns false so that looping callers retry.
     */
    public final AtomicBoolean stopInProgress = new AtomicBoolean(false);
    /**
     * Held by stopSpecialAudioStream. startSpecialAudioStream fails at once, and startMediaIfIdle
     * does not resume media, while it is set.
     */
    public final AtomicBoolean specialAudioStopping = new AtomicBoolean(false);

    /** Время последней отправки TimestampHolder; -1, если её не было. */
    public long videoStartTime = -1L;

    /**
     * Пересчитывает плотность экрана по параметрам сессии, сохраняет ширину/высоту/плотность
     * в локальной конфигурации и передаёт их в SystemUtils.
     */
    public final void applyDisplaySize() {
        float physicalWidth = sessionState.widthPhysical;
        float physicalHeight = sessionState.heightPhysical;
        // computeDpi receives the physical size, the pixel size and the configured scale. The
        // single dpi it returns is logged, stored in the LocalConfig and applied, so all three
        // agree.
        int dpi = app.util3.AppUtils.computeDpi(physicalWidth, physicalHeight, sessionState.widthPx, sessionState.heightPx, MainApplication.getConfig(service).getScale());

        SessionState state = sessionState;
        int width = state.widthPx;
        int height = state.heightPx;
        // Only the logged copies are truncated; computeDpi got the float values. For example, a
        // physical width of 12.9 logs as 12.
        int truncatedWidth = (int)physicalWidth;
        int truncatedHeight = (int)physicalHeight;

        Object[] args = new Object[] { width, height, truncatedWidth, truncatedHeight, dpi };
        String formatted = String.format("sW:%d sH:%d rPW:%d rPH:%d cD:%d", args);
        AppUtils.logDebug("SM202109260630", formatted);

        // The width, height and density saved here come from the same sessionState values that are
        // passed to applyScreenParams below.
        LocalConfig config = MainApplication.getLocalConfig(configManager.connectService);
        config.setWmWidth(sessionState.widthPx);
        config.setWmHeight(sessionState.heightPx);
        config.setWmDensity(dpi);

        SessionState current = sessionState;
        int currentWidth = current.widthPx;
        int currentHeight = current.heightPx;
        LorlaNorService target = service;

        // передаём размеры и плотность экрана
        SystemUtils.applyScreenParams(target, currentWidth, currentHeight, dpi);
    }

    /**
     * Runs SessionTaskRunnable task 4 on a new thread instead of the bus delivery thread.
     */
    @Subscribe(
            threadMode = ThreadMode.ASYNC
    )
    public void onRestartAudio(EventRestartRequest event) {
        (new Thread(new SessionTaskRunnable(this, 4))).start();
    }

    /**
     * Runs SessionTaskRunnable task 1 on a new thread.
     */
    @Subscribe
    public void onResetRequest(EventReset event) {
        (new Thread(new SessionTaskRunnable(this, 1))).start();
    }

    @Subscribe
    public void stopCurrentConnection(LongIntPair event){
        // Pairs meant for another controller are ignored: only a pair whose time equals
        // connectionId stops this one.
        if (this.connectionId != event.time)
            return;
        String message = androidx.activity.result.Strings.concat("stopCurrentConnection:", event.count);
        AppUtils.logDebug("SM202109260630", message);

        // compareAndSet makes the teardown run at most once, even when several matching pairs
        // arrive. It also flips running, which ends every polling loop in this class.
        if (!this.running.compareAndSet(true, false))
            return;
        this.sessionState.ready.set(false);
        // After unregistering, events posted later no longer reach this controller while it tears
        // down.
        MainApplication.eventBus.unregister(this);


        // A codec stop failure is only logged, so the fields below are still cleared and task 0
        // still starts.
        try {
            VideoEncoder enc = this.videoEncoder;
            if (enc != null) {
                MediaCodec codec = enc.codec;
                if (codec != null)
                    codec.stop();
            }
        } catch (Throwable throwable) {
            AppUtils.logThrowable("SR07260302", throwable);
        }
        this.encoding = false;
        this.videoSender = null;
        this.audioSendSession = null;

        (new Thread(new SessionTaskRunnable(this, 0))).start();
    }

    @Subscribe
    public void setDayNightMode(NightModeEvent event) {
        // nightMode is recorded as 1 or 0 even when the config's day/night toggle is off.
        sessionState.deviceInfo.nightMode = event.value ? 1 : 0;
        if (!MainApplication.getConfig(service).isDayNightToggle())
            return;

        // иначе — переключаем системный ночной режим
        UiModeManager uiModeManager = (UiModeManager)
                service.getSystemService(UiModeManager.class);
        // The values 2 and 1 are UiModeManager.MODE_NIGHT_YES and MODE_NIGHT_NO.
        int nightMode = event.value ? 2 : 1;
        uiModeManager.setNightMode(nightMode);
    }

    @Subscribe
    public void onConnectionTimeout(EventConnectionTimeout event) {
        // Posts code 100000 together with connectionId. stopCurrentConnection subscribes to
        // LongIntPair and compares its time with connectionId.
        MainApplication.eventBus.post((Object)(new LongIntPair(100000, this.connectionId)));
    }

    @Subscribe
    public void onStreamStateChanged(EventStreamState event) {
        // Code 100 clears mediaOn and code 110 clears videoOn; other codes are ignored.
        // stopMainAudio and stopVideoStream poll these flags to learn that their stream ended.
        int type = event.code;
        if (type != 100) {
            if (type == 110)
                sessionState.transport.videoOn.set(false);
        }
        else
        {
            var state = sessionState;
            state.transport.mediaOn = false;
        }
    }

    @Subscribe(
            threadMode = ThreadMode.ASYNC
    )
    public void startSpecialAudioStream(NameSizeTime event)
    {
        String pairing = event.name;
        long timestamp = event.time;

        AppUtils.logDebug("specialAudioTimeTrace", "StartSpecialAudioStreamControl:" + System.currentTimeMillis());
        AppUtils.logDebug("SM202109260630", "StartSpecialAudioStreamControl");
        // When the session is not ready, nothing is posted, so the requester gets neither a
        // success nor a failure event.
        if (sessionState.isReady()) {
            // A stop still in progress makes the start fail at once instead of waiting for it.
            if (this.specialAudioStopping.get()) {
                MainApplication.eventBus.post((Object)(new SpecialAudioStartFailedEvent(timestamp)));
                AppUtils.logDebug("SM202109260630", "startSpecialAudioTool failed, when stopSpecialAudioTool ing");
            } else {
                AtomicInteger state = this.sessionState.specialAudioState;
                // specialAudioState moves 0 to 1 while starting, then to 2 on success or back to 0 on
                // failure. Any value other than 0 makes a new start fail with a SpecialAudioStartFailedEvent.
                if (state.compareAndSet(0, 1)) {
                    MainApplication.eventBus.post(new ModesChangedEvent(this.sessionState.modes.toInfoData()));
                    var flags = this.sessionState;
                    // The start time is kept in sessionState because the connected and
                    // disconnected events later carry it as the session id.
                    flags.startedAtMillis = event.time;
                    // telephony sets the first and second mode entries to 1. speechRecognition
                    // sets the first to 0 and the second to 1. Any other name leaves both entries
                    // unchanged.
                    if (pairing.contentEquals("telephony")) {
                        var modes = this.sessionState.modes;
                        StateEntry phoneCall = (StateEntry) modes.first;
                        phoneCall.setEntity(1);
                        StateEntry speech = (StateEntry) modes.second;
                        speech.setEntity(1);
                        speech.speechMode = 1;
                        MainApplication.eventBus.post(new ModesChangedEvent(modes.toInfoData()));
                    }
                    else if (pairing.contentEquals("speechRecognition")) {
                        var modes = this.sessionState.modes;
                        StateEntry phoneCall = (StateEntry) modes.first;
                        phoneCall.setEntity(0);
                        StateEntry speech = (StateEntry) modes.second;
                        speech.setEntity(1);
                        speech.speechMode = 1;
                        MainApplication.eventBus.post(new ModesChangedEvent(modes.toInfoData()));
                    }

                    MainApplication.eventBus.post(new ModesChangedEvent(this.sessionState.modes.toInfoData()));
                    MainApplication.eventBus.post(new ModesChangedEvent(this.sessionState.modes.toInfoData()));

                    // Main audio must be stopped before the special session starts. stopMainAudio
                    // returns false while another thread holds stopInProgress, so the loop retries
                    // every millisecond.
                    while (this.running.get() && !this.stopMainAudio()) {
                        try {
                            Thread.sleep(1L);
                        } catch (Exception ignored) {
                        }
                    }

                    // The session is stored in the field before start, so stopSpecialAudioStream
                    // can reach it while it starts.
                    this.specialAudioSession = new SpecialAudioStreamSession(this.dependencies, pairing, event.size);
                    SpecialAudioStreamSession specialAudio = this.specialAudioSession;
                    specialAudio.start(null);

                    // The wait ends only when errored is set or the controller stops. The outcome
                    // is then read from the session's own running flag.
                    while (this.running.get() && !this.specialAudioSession.errored.get()) {
                        try {
                            Thread.sleep(1L);
                        } catch (Exception ignored) {
                        }
                    }

                    // On success the state becomes 2 and a TimestampedName with the start time and
                    // socketName is posted, which onSpecialAudioConnected broadcasts. On failure
                    // the state becomes 0 and a SpecialAudioDisconnectedEvent carries the same
                    // time.
                    if (this.specialAudioSession.running.get()) {
                        state.set(2);
                        TimestampedName connected = new TimestampedName();
                        connected.timestamp = this.sessionState.startedAtMillis;
                        connected.name = this.sessionState.socketName;
                        MainApplication.eventBus.post(connected);
                    } else {
                        state.set(0);
                        MainApplication.eventBus.post(new SpecialAudioDisconnectedEvent(this.sessionState.startedAtMillis));
                    }

                    return;
                } else {
                    MainApplication.eventBus.post(new SpecialAudioStartFailedEvent(timestamp));
                    AppUtils.logDebug("SM202109260630", "startSpecialAudioTool failed, when specialAudioStatus != AudioStatusStop");
                }
            }
        }

    }

    @Subscribe(
            threadMode = ThreadMode.ASYNC
    )
    public void stopSpecialAudioStream(EventSpecialAudioStop event) {
        // wasActive is sampled before any work. If another thread already holds
        // specialAudioStopping, this call skips the block but still posts EventAudioIdle, and
        // startMediaIfIdle then sees the flag and does nothing.
        boolean wasActive = this.sessionState.specialAudioState.get() != 0;
        AtomicInteger specialAudioState = this.sessionState.specialAudioState;

        // Only one stop runs at a time, and a call made while the state is 0 does nothing here.
        if (specialAudioState.get() != 0 && this.specialAudioStopping.compareAndSet(false, true)) {
            AtomicBoolean runningFlag;
            while(true) {
                runningFlag = this.running;
                // Waits while specialAudioState is 1, so the stop never overlaps a start that is still in
                // progress.
                if (!runningFlag.get() || specialAudioState.get() != 1)
                    break;

                try {
                    Thread.sleep(1L);
                } catch (InterruptedException ignored) {
                }
            }
            MainApplication.eventBus.post((Object)(new ModesChangedEvent(this.sessionState.modes.toInfoData())));
            MainApplication.eventBus.post((Object)(new ModesChangedEvent(this.sessionState.modes.toInfoData())));
            SpecialAudioStreamSession specialAudio = this.specialAudioSession;
            if (specialAudio != null) {
                // The session is stopped with code 1 before main audio is stopped and the field is
                // cleared. Both audio types then reset the first and second entries to 0 and
                // speechMode to -1.
                specialAudio.stop(1);

                // Retries because stopMainAudio returns false while another thread holds
                // stopInProgress.
                while(runningFlag.get() && !this.stopMainAudio()) {
                    try {
                        Thread.sleep(1L);
                    } catch (InterruptedException ignored) {
                    }
                }

                this.specialAudioSession = null;
                String audioType = specialAudio.audioType;
                if (audioType.contentEquals("speechRecognition")) {
                    var modes = this.sessionState.modes;
                    StateEntry phoneCall = (StateEntry) modes.first;
                    phoneCall.setEntity(0);
                    StateEntry speech = (StateEntry) modes.second;
                    speech.setEntity(0);
                    speech.speechMode = -1;
                    MainApplication.eventBus.post((Object)(new ModesChangedEvent(modes.toInfoData())));
                } else if (audioType.contentEquals("telephony")) {
                    var modes = this.sessionState.modes;
                    StateEntry phoneCall = (StateEntry) modes.first;
                    phoneCall.setEntity(0);
                    StateEntry speech = (StateEntry) modes.second;
                    speech.setEntity(0);
                    speech.speechMode = -1;
                    MainApplication.eventBus.post((Object)(new ModesChangedEvent(modes.toInfoData())));
                }
            }

            // specialAudioState is reset and specialAudioStopping is cleared before EventAudioIdle is sent.
            // This lets startMediaIfIdle, which checks both, resume media.
            specialAudioState.set(0);
            MainApplication.eventBus.post((Object)(new SpecialAudioDisconnectedEvent(this.sessionState.startedAtMillis)));
            this.specialAudioStopping.set(false);
        }

        if (wasActive)
            MainApplication.eventBus.post((new EventAudioIdle()));

    }

    @Subscribe
    public void setVideoRotation(VideoRotationEvent event) {
        this.sessionState.videoRotation = event.value;
    }

    @Subscribe(
            threadMode = ThreadMode.POSTING
    )
    public void onDisconnectOnce(AccessoryDetachedEvent event)
    {
        // Only the first detach posts the 800001 pair; later detaches return here.
        if (this.stopRequested)
            return;
        this.stopRequested = true;
        MainApplication.eventBus.post((Object)(new LongIntPair(800001, this.connectionId)));
    }

    @Subscribe(
            threadMode = ThreadMode.ASYNC
    )
    public void onVoiceCommand(VoiceActionEvent event)
    {
        Config config = MainApplication.getConfig(service);
        // With voice-long enabled only value 2 triggers, otherwise only value 1. For example,
        // value 1 under voice-long returns without launching anything.
        if (config.isVoiceLong()) {
            if (event.value != 2)
                return;
        }
        else
        {
            if (event.value != 1)
                return;
        }

        // An action is launched only when a non-empty voice package is configured.
        if (config.getVoicePg() != null && !config.getVoicePg().equals(""))
        {
            String pkg = config.getVoicePg();
            SystemUtils.launchAction(service, pkg);
        }
    }

    @Subscribe(
            threadMode = ThreadMode.ASYNC
    )
    public void startVideoStream(EventMainScreenStart event) {
        if (!this.running.get())
            return;

        // Refuses while a stop is still running, or while videoOn shows the video stream is
        // already up.
        if (this.videoStopping.get()) {
            AppUtils.logDebug("SM202109260630", "MainScreen StopFun still true");
        } else if (this.sessionState.transport.videoOn.get()) {
            AppUtils.logDebug("SM202109260630", "MainScreen still running");
        } else {
            if (this.videoStarting.compareAndSet(false, true)) {
                // The fourth mode entry tracks the main screen: it is set to 1 while starting and
                // to 2 if the stream does not come up.
                StateEntry screen = (StateEntry) this.sessionState.modes.fourth;
                screen.setEntity(1);
                screen.speechMode = 1;
                MainApplication.eventBus.post((Object)(new ModesChangedEvent(this.sessionState.modes.toInfoData())));
                FlagHolder transport = this.sessionState.transport;
                // pending is the wait flag for the loop below. onStreamStartFailed clears it for
                // type 110.
                transport.pending = true;
                SessionState state = this.sessionState;
                // Gives a positive value that shrinks as time passes, sent as streamConnectionID.
                // For example, a currentTimeMillis of 1000 gives Long.MAX_VALUE minus 1000.
                state.lastSeenMillis = Long.MAX_VALUE - System.currentTimeMillis();
                NSDictionary request = new NSDictionary();
                NSArray streams = new NSArray(1);
                request.put("streams", streams);
                NSDictionary streamEntry = new NSDictionary();
                streams.setValue(0, streamEntry);
                streamEntry.put("type", 110);
                streamEntry.put("uuid", state.serial);
                streamEntry.put("streamConnectionID", state.lastSeenMillis);
                // latencyMs is fixed at 25 for every video request.
                int latencyMs = 25;
                streamEntry.put("latencyMs", latencyMs);
                // Five empty dictionaries are placed first, then named in this fixed order.
                NSArray timestampInfo = new NSArray(5);
                timestampInfo.setValue(0, new NSDictionary());
                timestampInfo.setValue(1, new NSDictionary());
                timestampInfo.setValue(2, new NSDictionary());
                timestampInfo.setValue(3, new NSDictionary());
                timestampInfo.setValue(4, new NSDictionary());
                ((NSDictionary)timestampInfo.getArray()[0]).put("name", "SubSu");
                ((NSDictionary)timestampInfo.getArray()[1]).put("name", "BePxT");
                ((NSDictionary)timestampInfo.getArray()[2]).put("name", "AfPxT");
                ((NSDictionary)timestampInfo.getArray()[3]).put("name", "BefEn");
                ((NSDictionary)timestampInfo.getArray()[4]).put("name", "EmEnc");
                streamEntry.put("timestampInfo", timestampInfo);
                // Posted as type 110 with the tag video. onStreamStarted answers type 110 by
                // starting a sender thread in mode 1.
                MainApplication.eventBus.post(new IndexedNode(110, request, "video"));

                // The wait is bounded only by running. If nothing clears pending, this thread
                // waits until the controller stops.
                while (this.running.get() && transport.pending) {
                    try {
                        Thread.sleep(1L);
                    } catch (Exception ignored) {
                    }
                }

                // mainScreen moves to 2 only when the stream did not come up. On success it
                // stays at 1.
                if (!transport.videoOn.get()) {
                    StateEntry mainScreen = (StateEntry) this.sessionState.modes.fourth;
                    mainScreen.setEntity(2);
                    mainScreen.speechMode = 2;
                    MainApplication.eventBus.post((Object)(new ModesChangedEvent(this.sessionState.modes.toInfoData())));
                }

                // The prompt events go out only when neither quickRetry nor skipPrompt is set. The
                // videoStartTime recorded here is what onVideoStartAck matches acks against.
                if (!this.quickRetry && !this.skipPrompt) {
                    UserInfo userInfo = MainApplication.getUserInfo(service);
                    BooleanHolder trialHolder = new BooleanHolder();
                    trialHolder.value = userInfo.getExtraInfo().freeTrial;
                    EventBus bus = MainApplication.eventBus;
                    bus.post(trialHolder);
                    if (!userInfo.getExtraInfo().freeTrial) {
                        this.videoStartTime = SystemClock.elapsedRealtime();
                        TimestampHolder timestampHolder = new TimestampHolder();
                        timestampHolder.timestamp = this.videoStartTime;
                        bus.post(timestampHolder);
                    }
                }

                transport.videoOn.get();
                // videoStarting is released last, so stopVideoStream, which waits on it, never
                // overlaps a start.
                this.videoStarting.set(false);
            }

        }
    }

    @Subscribe(
            threadMode = ThreadMode.ASYNC
    )
    public void stopVideoStream(EventVideoStop event)
    {
        // Returns at once when the controller is stopped or another stop already holds
        // videoStopping.
        if (!this.running.get() || !this.videoStopping.compareAndSet(false, true))
            return;

        // Waits for any start in progress to finish, so the check of videoOn below sees that
        // start's result.
        while (this.running.get() && this.videoStarting.get()) {
            try {
                Thread.sleep(1L);
            } catch (Throwable ignored) {
            }
        }

        try {
            // With encoding false, onEncoderSyncRequest returns without touching the codec.
            this.encoding = false;
            if (this.videoSender != null) {
                AudioSender video = this.videoSender;
                video.stop(0);
                this.videoSender = null;
            }
        } catch (Throwable err) {
            AppUtils.logThrowable("SM202109260630", err);
        }
        FlagHolder transport = this.sessionState.transport;
        // The stop request is sent only while videoOn shows the stream up; otherwise only the
        // sender is torn down.
        if (transport.videoOn.get()) {
            SessionState state = this.sessionState;
            NSDictionary request = new NSDictionary();
            NSArray streams = new NSArray(1);
            request.put("streams", streams);
            NSDictionary streamEntry = new NSDictionary();
            streams.setValue(0, streamEntry);
            streamEntry.put("type", 110);
            streamEntry.put("uuid", state.serial);

            MainApplication.eventBus.post(new IndexedSetNode(110, request));

            // Waits until onStreamStateChanged reports code 110 and clears videoOn, or until
            // the controller stops.
            while(this.running.get()) {
                if (!transport.videoOn.get()) {
                    break;
                }

                try {
                    Thread.sleep(1L);
                } catch (Throwable ignored) {
                }
            }
        }

        this.videoStopping.set(false);
    }

    @Subscribe(
            threadMode = ThreadMode.ASYNC
    )
    public void onStopAudioRequest(EventStopAudio event) {
        // The boolean from stopMainAudio is dropped, so a call that finds another stop running
        // simply does nothing.
        this.stopMainAudio();
    }

    @Subscribe(
            threadMode = ThreadMode.ASYNC
    )
    public void startMediaIfIdle(EventAudioIdle event)
    {
        // Media resumes only when no special audio is active or being stopped. startMainAudio
        // still returns early if media is already on or a start is running.
        if (this.sessionState.specialAudioState.get() == 0 && !this.specialAudioStopping.get())
            startMainAudio("media");
    }

    @Subscribe(
            threadMode = ThreadMode.ASYNC
    )
    public void togglePostmanSession(EventPostmanToggle event)
    {
        if (!this.sessionState.hondaDevice)
            return;

        // The call toggles. It works only while hondaDevice.
        if (this.postmanSession != null) {
            // An existing session is stopped with code 0 and forgotten, so the next toggle starts
            // a new one.
            BaseSession session = this.postmanSession;
            session.stop(0);
            this.postmanSession = null;
        } else {
            ComponentGraph graph = this.dependencies;
            PostmanSession postman = new PostmanSession(graph);
            // The session's fields are filled from the dependency graph before start, with the
            // receiver registration, connect thread and channel cleared.
            postman.receiverRegistration = null;
            postman.connectThread = null;
            postman.channel = null;
            postman.state = (SessionState) graph.sessionState.get();
            postman.connectService = (LorlaNorService) graph.service.get();
            postman.manager = (CarConnectionController) graph.controller.get();
            this.postmanSession = postman;
            postman.start(null);
        }

    }

    @Subscribe(
            threadMode = ThreadMode.ASYNC
    )
    public void stopPostmanSession(EventPostmanStop event) {
        // Does nothing when no postman session exists.
        if (this.postmanSession != null) {
            BaseSession session = this.postmanSession;
            session.stop(0);
            this.postmanSession = null;
        }

    }

    // ========= Переключение сессий NMEA (GPS) =========

    @Subscribe(
            threadMode = ThreadMode.ASYNC
    )
    public void startNmeaSession(EventGpsStart event) {
        // gpsEnabled starts true, so if reading the config throws before the assignment, the
        // session still toggles.
        boolean gpsEnabled = true;

        try {
            LocalConfig localConfig = MainApplication.getLocalConfig(this.service);
            gpsEnabled = MainApplication.getConfig(this.service).isUseCarGps() && MainApplication.isLineageNotAboveOne();
            // When not Honda, both local flags must also be set.
            if (!this.sessionState.hondaDevice) {
                gpsEnabled &= localConfig.isGpgga();
                gpsEnabled &= localConfig.isGprms();
            }
        } catch (Exception e) {
            AppUtils.logThrowableWithTag((Throwable)e, "SM202109260630");
        }

        // Toggles like the postman session: when an NMEA session exists, it is stopped and nothing
        // new starts in that call.
        if (gpsEnabled) {
            if (this.nmeaSession != null) {
                BaseSession session = this.nmeaSession;
                session.stop(0);
                this.nmeaSession = null;
                return;
            }

            this.nmeaSession = (new NmeaSession(this.dependencies));
            NmeaSession nmea = this.nmeaSession;
            nmea.start(null);
        }
    }

    @Subscribe(
            threadMode = ThreadMode.ASYNC
    )
    public void stopNmeaSession(EventNmeaStop event)
    {
        // Does nothing when no NMEA session exists.
        if (this.nmeaSession != null) {
            BaseSession session = this.nmeaSession;
            session.stop(0);
            this.nmeaSession = null;
        }

    }

    @Subscribe(
            threadMode = ThreadMode.ASYNC
    )
    public void onAudioFocusChanged(AudioFocusEvent event)
    {
        // Proceeds only when enabled is set and either the value is 1, or the value is 3 and
        // fallbackActive is clear. For example, a value-3 event after a fallback returns here.
        if (!this.enabled || event.value != 1 && (this.fallbackActive || event.value != 3))
            return;

        // With no active mode entry or media off, a value-3 event sets fallbackActive, and either
        // value asks startMediaIfIdle to start media.
        if (!this.sessionState.modes.isEntityActive() || !this.sessionState.transport.mediaOn)
        {
            if (event.value == 3)
                this.fallbackActive = true;

            MainApplication.eventBus.post((new EventAudioIdle()));
            return;
        }

        String sysName = this.sessionState.deviceInfo.getManufacturer();
        String makerName = this.sessionState.deviceInfo.getModel();
        // Missing manufacturer or model ends the call without restarting media.
        if (sysName == null || makerName == null)
            return;

        // Unless both device strings start with the prefixes checked here, a restart needs more
        // than 1800000 ms (30 minutes) since lastStartTime. For example, 20 minutes after the last
        // media start the call returns here.
        if (!sysName.startsWith("PateoCarSystem") || !makerName.startsWith("SAIC-MOTOR"))
        {
            long now = SystemClock.elapsedRealtime();
            if (now - this.lastStartTime <= 1800000L)
                return;
        }

        // onMediaStop stops main audio and then restarts it as media.
        MainApplication.eventBus.post((new EventMediaStop()));
    }

    @Subscribe
    public void onSpecialAudioConnected(TimestampedName event) {
        try {
            // The controller's special-audio events become app broadcasts carrying a sessionId;
            // any failure is only logged.
            Intent intent = new Intent("pc.intent.action.pc.PC_SPECIAL_AUDIO_CONNECTED");
            intent.putExtra("sessionId", event.timestamp);
            intent.putExtra("socketName", event.name);
            LorlaNorService.postBroadcast(intent);
        } catch (Exception e) {
            AppUtils.logThrowableWithTag((Throwable)e, "PubInfoData");
        }

    }

    @Subscribe
    public void onSpecialAudioDisconnected(SpecialAudioDisconnectedEvent event) {
        try {
            Intent intent = new Intent("pc.intent.action.pc.PC_SPECIAL_AUDIO_DISCONNECTED");
            // sessionId is the special-audio start time, or -1 when startMainAudio posts this
            // after a media attempt.
            intent.putExtra("sessionId", event.value);
            LorlaNorService.postBroadcast(intent);
        } catch (Exception e) {
            AppUtils.logThrowableWithTag((Throwable)e, "PubInfoData");
        }

    }

    @Subscribe
    public void onSpecialAudioStartFailed(SpecialAudioStartFailedEvent event) {
        try {
            String message = "onAudioConnectionStartFailed " + event.value;
            AppUtils.logDebug("PubInfoData", message);
            Intent intent = new Intent("pc.intent.action.pc.PC_SPECIAL_AUDIO_START_FAILED");
            intent.putExtra("sessionId", event.value);
            LorlaNorService.postBroadcast(intent);
        } catch (Exception e) {
            AppUtils.logThrowableWithTag((Throwable)e, "PubInfoData");
        }

    }

    @Subscribe
    public void onReconnectRequest(EventReconnect event) {
        (new Thread(new SessionTaskRunnable(this, 2))).start();
    }

    @Subscribe
    public void onNowPlayingChanged(NowPlayingEvent event) {
        // Title, album, artist and duration come from the event. playbackStatus 1, queueIndex 2
        // and queueCount 10 are written as fixed values every time before the status report is
        // posted.
        NowPlayingInfo nowPlaying = this.sessionState.nowPlaying;
        nowPlaying.title = event.title;
        nowPlaying.albumTitle = event.albumTitle;
        nowPlaying.artist = event.artist;
        nowPlaying.duration = event.duration;
        nowPlaying.playbackStatus = 1;
        nowPlaying.queueIndex = 2;
        nowPlaying.queueCount = 10;
        MainApplication.eventBus.post((new AudioStatusReport()));
    }

    @Subscribe
    public void onAudioSettingsRequest(EventAudioSettings event) {
        // Ignored once the controller stops. Otherwise the event carries this controller's own
        // sessionState object, assigned by reference.
        if (!this.running.get())
            return;

        EventBus bus = MainApplication.eventBus;
        SessionStateEvent stateEvent = new SessionStateEvent();
        stateEvent.sessionState = this.sessionState;
        bus.post(stateEvent);
    }

    @Subscribe(
            threadMode = ThreadMode.ASYNC
    )
    public void onLocationUpdate(EventLocationUpdate event) {
        // Skipped after a detach or once the controller has stopped.
        if (this.stopRequested)
            return;
        if (!this.running.get())
            return;
        // The bulk reader starts only when linkType is 1.
        if (this.sessionState.linkType != 1)
            return;
        this.bulkReader.start(null);
    }

    @Subscribe(
            threadMode = ThreadMode.ASYNC
    )
    public void onMediaStop(EventMediaStop event) {
        // Stopping comes first because startMainAudio returns early while mediaOn is still true.
        this.stopMainAudio();
        this.startMainAudio("media");
    }

    @Subscribe
    public void onEncoderSyncRequest(EncoderSyncRequest event) {
        // A sync is requested only while video is encoding and the encoder's listener manager is
        // running.
        if (!this.encoding)
            return;

        VideoEncoder encoder = this.videoEncoder;
        if (encoder != null)
        {
            try {
                if (encoder.codec != null && encoder.listener.manager.running.get()) {
                    Bundle params = new Bundle();
                    // request-sync is MediaCodec's parameter key for asking the encoder to emit a
                    // sync frame soon; the integer value is not used.
                    params.putInt("request-sync", 0);
                    var codec = encoder.codec;
                    codec.setParameters(params);
                    // EventEncoderSync is posted only after setParameters returns without
                    // throwing.
                    MainApplication.eventBus.post(new EventEncoderSync());
                }
            } catch (Throwable throwable) {
                AppUtils.logThrowable("SR07260302", throwable);
            }
        }
    }

    @Subscribe(
            threadMode = ThreadMode.ASYNC
    )
    public void onLocalConfigLoaded(EventLocalConfigLoaded event)
    {
        this.eventSession.start(null);
    }

    @Subscribe
    public void onPowerState(EventPowerState event) {
        (new Thread(new SessionTaskRunnable(this, 3))).start();
    }

    @Subscribe
    public void onAccessoryRequest(EventAccessoryRequest event) {
        AppUtils.logDebug("SM202109260630", "AccessoryRequestUi in");

        SessionState state = this.sessionState;
        // The fourth mode entry is the main screen. The video start is posted unless that entry is
        // 1 and videoOn is also set.
        boolean screenActive = ((StateEntry) state.modes.fourth).entity == 1;
        // Video is started unless main screen is marked active and videoOn is also set.
        if (!screenActive || !state.transport.videoOn.get()) {
            MainApplication.eventBus.post((Object)(new EventMainScreenStart()));
        }

        String action = event.action;
        // Media is requested through EventAudioIdle only for actions that mention nowplaying or
        // music, and only while no mode entry is active.
        if (action != null && (action.contains("nowplaying") || event.action.contains("music")) && !this.sessionState.modes.isEntityActive()) {
            MainApplication.eventBus.post((new EventAudioIdle()));
        }

    }

    @Subscribe
    public void onStreamStarted(IntPairWithName event)
    {
        if (!this.running.get())
            return;

        AppUtils.logDebug("SM202109260630", "SuccessStartStreamHttpControl, type:" + event.second);
        MainApplication.eventBus.post(new ModesChangedEvent(this.sessionState.modes.toInfoData()));
        int type = event.second;
        // Type 110 replaces a running video sender and type 100 a running main-audio session. The
        // old one is stopped with its error code, the code is reported, and an AudioSessionStarter
        // thread (mode 1 for video, 0 for audio) starts the new one. Other types only post the
        // modes update.
        if (type != 100) {
            if (type == 110) {
                AudioSender sender = this.videoSender;
                if (sender != null && sender.running.get()) {
                    sender.stop(-120006);
                    AppUtils.reportError(new ErrorCodeException(-120006, "SM202109260630"));
                }

                Thread startThread = new Thread(new AudioSessionStarter(this, event, 1));
                startThread.start();
            }
        } else {
            MainAudioSendSession session = this.audioSendSession;
            if (session != null && session.running.get()) {
                session.stop(-120004);
                AppUtils.reportError(new ErrorCodeException(-120004, "SM202109260630"));
            }

            Thread startThread = new Thread(new AudioSessionStarter(this, event, 0));
            startThread.start();
        }
    }

    @Subscribe
    public void onStreamStartFailed(StreamStartFailedEvent event) {
        AppUtils.logDebug("SM202109260630", "FailedStartStreamHttpControl, type:" + event.value);
        // A type 100 failure clears navOn, which ends startMainAudio's wait. A type 110 failure
        // clears pending, which ends startVideoStream's wait.
        switch(event.value) {
            case 100:
                this.sessionState.transport.navOn = false;
                break;
            case 110:
                this.sessionState.transport.pending = false;
        }

    }

    @Subscribe
    public void onDisplaySizeChanged(EventDisplaySize event) {
        // Both display events recompute and reapply the size through the same method.
        this.applyDisplaySize();
    }

    @Subscribe
    public void onDisplayRefresh(EventDisplayRefresh event) {
        this.applyDisplaySize();
    }

    // ========= NMEA (GPS) =========

    public final void sendNmeaSentence(String sentence) {
        NmeaSession nmea = this.nmeaSession;
        // Sentences are dropped while there is no active NMEA session.
        if (nmea == null || !nmea.active)
            return;

        // Nothing is written until an RMC sentence with status A, a valid fix, arrives. That RMC
        // sentence only sets fixAcquired; only the sentences after it are forwarded.
        if (!nmea.fixAcquired)
        {
            if (sentence.contains("$GPRMC") && sentence.contains(",A,")) {
                nmea.fixAcquired = true;
            }
        } else if (sentence.contains("$GPGGA") || sentence.contains("$GPRMC")) {
            // Only GGA and RMC sentences are forwarded, each ending in CR LF. For example, a GGA
            // line without a line ending gets one appended.
            if (!sentence.endsWith("\r\n")) {
                sentence = sentence + "\r\n";
            }

            // With no output open, openOutput is called and this sentence is dropped. Later
            // sentences use the opened stream.
            OutputStream os = nmea.output;
            if (os != null) {
                try {
                    byte[] bytes = sentence.getBytes();
                    os.write(bytes);
                    AppUtils.logTrace("NmeaSession", sentence);
                } catch (IOException e) {
                    AppUtils.logThrowableWithTag((Throwable)e, "NmeaSession");
                }
            } else {
                nmea.openOutput();
            }
        }
    }

    /**
     * Запрашивает запуск основного аудиопотока заданного типа и ждёт ответа.
     * Возвращает true, если поток запущен.
     */
    public final boolean startMainAudio(String audioType)
    {
        // 1) Бежим только если контроллер ещё жив
        if (!this.running.get())
            return false;

        // 2) Не стартуем, пока идёт остановка основного аудио
        if (this.stopInProgress.get())
            return false;

        // 3) Если медиа уже идёт — молча выходим
        FlagHolder transport = this.sessionState.transport;
        if (transport.mediaOn)
            return false;

        // 4) Если параллельно кто-то уже стартует основное аудио — выходим
        if (!this.audioStarting.compareAndSet(false, true))
            return false;

        AppUtils.logDebug("PubInfoData", "MainAudioStart starting");

        EventBus bus = MainApplication.eventBus;

        // When no mode entry is active, the fifth entry, main audio, is marked 1 before the
        // request.
        if (!this.sessionState.modes.isEntityActive()) {
            StateEntry mainAudio = (StateEntry) this.sessionState.modes.fifth;
            mainAudio.setEntity(1);
            mainAudio.speechMode = 1;
            bus.post((Object)(new ModesChangedEvent(this.sessionState.modes.toInfoData())));
        }

        bus.post((Object)(new ModesChangedEvent(this.sessionState.modes.toInfoData())));
        // navOn is the wait flag for this request. onStreamStartFailed clears it for type 100,
        // which ends the loop below.
        transport.navOn = true;
        SessionState state = this.sessionState;
        NSDictionary request = new NSDictionary();
        Integer one = 1;
        NSArray streams = new NSArray(1);
        request.put("streams", streams);
        NSDictionary streamEntry = new NSDictionary();
        streams.setValue(0, streamEntry);
        int streamType;
        switch (audioType) {
            case "media":
                // audioFormat is 2048 when audioRate is 44100 and 32768 for any other rate; for
                // example, 48000 gives 32768.
                streamEntry.put("audioFormat", state.audioRate == 44100 ? 2048 : 32768);
                streamEntry.put("audioLatencyMs", state.port);
                streamEntry.put("supportsHighAccuracyTimestamps", one);
                streamType = 100;
                break;
            // telephony and speechRecognition also send input 1 and the input data port. They
            // differ only in audioFormat, 16 versus 64.
            case "telephony":
                streamEntry.put("audioFormat", 16L);
                streamEntry.put("audioLatencyMs", state.port);
                streamEntry.put("input", one);
                streamEntry.put("supportsHighAccuracyTimestamps", one);
                streamEntry.put("dataPort", state.inputDataPort);
                streamType = 100;
                break;
            case "speechRecognition":
                streamEntry.put("audioFormat", 64L);
                streamEntry.put("audioLatencyMs", state.port);
                streamEntry.put("input", one);
                streamEntry.put("supportsHighAccuracyTimestamps", one);
                streamEntry.put("dataPort", state.inputDataPort);
                streamType = 100;
                break;
            default:
                // An unknown audio type is still posted, with stream type 0.
                streamType = 0;
        }

        streamEntry.put("audioType", audioType);
        streamEntry.put("type", streamType);
        bus.post(new IndexedNode(streamType, request, audioType));

        // Ends when navOn clears or the controller stops.
        while (this.running.get() && transport.navOn) {
            try {
                Thread.sleep(1L);
            } catch (Exception ignored) {
            }
        }

        // SpecialAudioDisconnectedEvent is the type onSpecialAudioDisconnected takes. This -1 follows every media
        // attempt, successful or not.
        if (audioType.contentEquals("media")) {
            MainApplication.eventBus.post(new SpecialAudioDisconnectedEvent(-1L));
        }

        // audioStarting is released before the result is judged, so a waiting stopMainAudio may
        // proceed from this point.
        this.audioStarting.set(false);
        // On failure, mainAudio is marked 2. On success, only media records lastStartTime,
        // which onAudioFocusChanged uses for its 30‑minute gate.
        if (!transport.mediaOn) {
            StateEntry mainAudio = (StateEntry) this.sessionState.modes.fifth;
            mainAudio.setEntity(2);
            mainAudio.speechMode = 2;
            MainApplication.eventBus.post((Object)(new ModesChangedEvent(this.sessionState.modes.toInfoData())));
        } else if (audioType.contentEquals("media")) {
            this.lastStartTime = SystemClock.elapsedRealtime();
        }

        // mediaOn is read once more here, so a stream that came up and then went down already
        // reports false.
        return transport.mediaOn;
    }

    /**
     * Останавливает основной аудиопоток (type 100), предварительно дождавшись окончания его запуска.
     * Возвращает true, если контроллер уже остановлен или остановка выполнена;
     * false — если остановка уже идёт в другом потоке.
     */
    public final boolean stopMainAudio()
    {
        if (!this.running.get())
            return true;

        if (!this.stopInProgress.compareAndSet(false, true))
            return false;

        // Waits until any startMainAudio call releases audioStarting, so the mediaOn check below
        // reflects that start's outcome.
        while (this.running.get() && this.audioStarting.get()) {
            try {
                Thread.sleep(1L);
            } catch (Exception ignored) {
            }
        }

        FlagHolder transport = this.sessionState.transport;
        // The type-100 stop is sent only while media is on. The loop then waits for
        // onStreamStateChanged code 100 to clear mediaOn, or for the controller to stop.
        if (transport.mediaOn)
        {
            NSDictionary request = new NSDictionary();
            NSArray streams = new NSArray(1);
            request.put("streams", streams);
            NSDictionary streamEntry = new NSDictionary();
            streams.setValue(0, streamEntry);
            streamEntry.put("type", 100);
            EventBus eventBus = MainApplication.eventBus;
            eventBus.post(new IndexedSetNode(100, request));

            while(this.running.get()) {
                if (!transport.mediaOn) {
                    break;
                }

                try {
                    Thread.sleep(1L);
                } catch (Exception ignored) {
                }
            }
        }

        // Released on every path after the compareAndSet, including when media was already off.
        this.stopInProgress.set(false);
        return true;
    }



    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigChanged(EventConfigChanged event)
    {
        // Each config change starts the connection manager again.
        this.configManager.start(null);
    }

    @Subscribe
    public void onVideoStartAck(EventVideoStartAck event) {
        // An ack counts only if its timestamp equals the videoStartTime recorded by
        // startVideoStream.
        if (event.timestamp != this.videoStartTime)
            return;

        long now = SystemClock.elapsedRealtime();
        long elapsed = now - this.videoStartTime;
        // An ack within 10000 ms sets quickRetry and posts EventVideoStopped. For example, an ack
        // 4000 ms after the start qualifies, and one at 12000 ms does nothing.
        if (elapsed < 10000L) {
            this.quickRetry = true;
            MainApplication.eventBus.post(new EventVideoStopped());
        }
    }

    /**
     * Основной конструктор контроллера.
     * Делает:
     * 1) инициализацию DI-графа и сервисов;
     * 2) подписку на события;
     * 3) вычисление флага skipPrompt;
     * 4) flip running/SessionStatus.
     */
    public CarConnectionController(long id, LorlaNorService serviceRef)
    {
        this.connectionId = id;

        // The builder holds this controller, the service and a new SessionState. Each
        // ComponentProvider is built over that builder with its own number.
        GraphBuilder graphBuilder = new GraphBuilder();
        graphBuilder.controller = this;
        graphBuilder.service = serviceRef;
        graphBuilder.sessionState = new SessionState();
        ComponentGraph graph = new ComponentGraph();
        graphBuilder.graph = graph;
        graph.service = new ComponentProvider<>(graphBuilder, 7);
        graph.sessionState = new ComponentProvider<>(graphBuilder, 3);
        graph.bulkReader = new ComponentProvider<>(graphBuilder, 6);
        new ComponentProvider<>(graphBuilder, 2);
        graph.bonjourSession = new ComponentProvider<>(graphBuilder, 1);
        graph.controller = new ComponentProvider<>(graphBuilder, 8);
        graph.audioCapture = new ComponentProvider<>(graphBuilder, 9);
        graph.eventSession = new ComponentProvider<>(graphBuilder, 4);
        graph.usbSession = new ComponentProvider<>(graphBuilder, 10);
        graph.connectionManager = new ComponentProvider<>(graphBuilder, 5);
        // dependencies is assigned before components are fetched. togglePostmanSession later reads
        // service, sessionState and controller from this graph.
        this.dependencies = graph;

        Object component = graph.service.get();
        this.service = (LorlaNorService)component;
        component = graph.usbSession.get();
        this.usbLink = (UsbConnectionSession)component;
        component = graph.bulkReader.get();
        this.bulkReader = (AccessoryBulkReader)component;
        component = graph.sessionState.get();
        // The SessionState fetched here is the object every handler in this class reads and
        // updates.
        this.sessionState = (SessionState)component;
        component = graph.audioCapture.get();
        this.audioCapture = (AudioCapture)component;
        component = graph.eventSession.get();
        this.eventSession = (EventSession)component;

        component = graph.bonjourSession.get();
        this.bonjourSession = (BonjourSession)component;

        component = graph.connectionManager.get();
        this.configManager = (ConnectionManager)component;

        // Registration happens before running is set, so handlers that check running ignore events
        // arriving in between.
        MainApplication.eventBus.register(this);

        // Случайный выбор (около 20%) и проверка сохранённых значений «tit»/«tuc»
        double rnd = Math.random();
        boolean skip = true;
        // This branch is taken when rnd is at most 0.2 and startTime is at least 1000. skipPrompt
        // then becomes false when startTime exceeds the saved tit value by 86400 or more; for
        // example, startTime 100000 and tit 10000 give 90000, so false. Otherwise skipPrompt
        // becomes false when tuc is at least 5.
        if (!(rnd > 0.2) && LorlaNorService.startTime >= 1000L)
        {
            long savedTime = CommonUtilKt.getEncryptedPrefs(this.service).getLong("tit", 0L);
            long sinceSaved = LorlaNorService.startTime - savedTime;
            if (sinceSaved >= 86400L)
                skip = false;

        }
        else
        {
            if (CommonUtilKt.getEncryptedPrefs(this.service).getLong("tuc", 0L) >= 5L) {
                skip = false;
            }
        }

        this.skipPrompt = skip;
        // running and ready are set last, after the graph and skipPrompt, so handlers gated on
        // running act only on a fully built controller.
        this.running.set(true);
        this.sessionState.ready.set(true);
    }

}

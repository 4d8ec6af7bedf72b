/*
 * Holds the background jobs that drive a projection session on the shared CarConnectionController,
 * each run on its own renamed thread. Teardown waits on manager.activeSessions, then clears
 * service.projectStarted under the service.busy guard and posts end events. The init job sets
 * sessionState.started, posts a chain of events with sleeps between them, and rechecks
 * sessionState.isReady() after each sleep. The encoder job owns manager.videoEncoder, rebuilding
 * it while manager.running is true and releasing it on exit.
 */
package app.zenmeren;

import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.UserHandle;

import app.lanberex.LorlaNorServiceGuard;
import app.autostart.AutoStartTask;
import app.bonjour.BonjourCallbacks;
import app.bonjour.BonjourSession;
import app.bonjour.SessionRunnable;
import app.events.EventSessionStopped;
import app.handlers.GenericTask;
import app.iap.AudioStatusReport;
import app.iap.EventMusicStart;
import app.model.EventAudioIdle;
import app.model.EventGpsStart;
import app.model.EventInitDone;
import app.model.EventMainScreenStart;
import app.model.EventReconnect;
import app.model.EventSessionEnd;
import app.model.EventPostmanToggle;
import app.pc.NowPlayingInfo;
import app.pc.ResourceState;
import app.pc.SessionState;
import app.jalbevia.SystemUtils;
import app.ui.FlagHolder;
import app.ui.OverlayManager;
import app.util.AppUtils;
import recorder.EncoderSubscriber;
import recorder.VideoEncoder;
import com.alvanor.lanberex.MainApplication;
import com.alvanor.lanberex.cloudconfig.CloudConfigService;
import com.alvanor.lanberex.conn.LorlaNorService;
import com.alvanor.lanberex.updrage.UpgradeService;
import com.alvanor.tool.encrypter.SR;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;
import org.greenrobot.eventbus.EventBus;

/**
 * kind selects the job: 0 waits for sessions to stop and then leaves the projection, 1 starts
 * manager.bonjourSession and its address lookup, 2 starts manager.audioCapture, 3 runs the steps
 * after init, and any other kind runs the encoder loop.
 */
public final class SessionTaskRunnable implements Runnable {
	public final int kind;
	public final CarConnectionController manager;

	public SessionTaskRunnable(CarConnectionController manager, int kind) {
		this.kind = kind;
		this.manager = manager;
	}

	@Override
	public final void run() {
		long startTime;
		CarConnectionController manager;
		BonjourSession bonjourSession;
		EncoderSubscriber encoderTask;

		switch (kind) {
			case 0: {
				Thread.currentThread().setName("SessionStopWaitThread");
				startTime = SystemClock.elapsedRealtime();

				// wait up to 10s for all running sessions to stop
				while (true) {
					manager = this.manager;
					// activeSessions goes up in BaseSession.start and down in stop, so zero means no
					// session is still running.
					if (manager.activeSessions.get() <= 0) {
						break;
					}

					try {
						Thread.sleep(100L);
					} catch (InterruptedException e) {
					}

					// The check follows the sleep, so the wait ends after roughly 100 polls of 100
					// ms; on timeout the teardown below still runs.
					if (SystemClock.elapsedRealtime() - startTime > 10000L) {
						AppUtils.logTrace("SM202109260630", "wait all session stop over 10s");
						break;
					}
				}

				AppUtils.logDebug("SM202109260630", "all session stop, used:" + (SystemClock.elapsedRealtime() - startTime));
				LorlaNorService service = manager.service;
				AtomicBoolean atomicBoolean = service.projectStarted;
				// Teardown runs only if a projection was started, and the busy compareAndSet lets
				// just one caller through; a second caller sees busy already true and skips
				// everything, including the end events.
				if (atomicBoolean.get()) {
					AtomicBoolean busy = service.busy;
					if (busy.compareAndSet(false, true)) {
						long pcMessageStartTime = SystemClock.elapsedRealtime();
						service.enterIdleState();
						LorlaNorServiceGuard guard = service.powerGuard;
						guard.startRealtime = SystemClock.elapsedRealtime();
						if (MainApplication.getConfig(service).isTurnScreenOff()) {
							app.util3.AppUtils.setDisplayPower(2);
						}

						// projectStarted is cleared before busy is released, so a caller arriving
						// after this sees no started projection and does nothing.
						atomicBoolean.set(false);
						busy.set(false);
						if (SystemUtils.readDeviceValue() == 2) {
							AppUtils.logDebug("PCS07280314", "u still h");
							SystemUtils.startConnectChain(service);
						}

						if (MainApplication.getConfig(service).isWithGocSdk()) {
							Intent intent = new Intent("com.alvanor.blecall.intent.CallService");
							intent.setPackage("com.alvanor.blecall");
							intent.putExtra("aim", "com.alvanor.blecall.intent.StopService");
							LorlaNorService.postStartService(intent);
						}

						EventBus eventBus = MainApplication.eventBus;
						eventBus.post(new EventSessionStopped());
						eventBus.post(new EventSessionEnd());
						AppUtils.logDebug("PCS07280314", "end session silent");
					}
				}
				return;
			}
			case 1: {
				Thread.currentThread().setName("AccessoryAddressFoundThread");
				this.manager.bonjourSession.start(null);
				MainApplication.eventBus.post(new EventReconnect());
				SystemProperties.set("vendor.pc.pccall", "n1");
				bonjourSession = this.manager.bonjourSession;
				bonjourSession.startTime = SystemClock.elapsedRealtime();
				// The lookup Single is retried as BonjourCallbacks kind 0 decides, and its result
				// goes to kind 1 on success or kind 2 on error; the Disposable is kept on
				// bonjourSession so the lookup can be disposed through it.
				GenericTask task = new GenericTask(20, bonjourSession);

				Single lookupTask = Single.create(task);
				Single retriedLookup = lookupTask.retryWhen(new BonjourCallbacks(bonjourSession, 0));

				Disposable observer = retriedLookup.subscribe(new BonjourCallbacks(bonjourSession, 1), new BonjourCallbacks(bonjourSession, 2));
				bonjourSession.disposable = observer;

				BonjourSession bonjourSession1 = this.manager.bonjourSession;
				// SessionRunnable kind 1 runs on a separate thread, so this job returns without
				// waiting for it or for the lookup.
				Thread thread = new Thread(new SessionRunnable(bonjourSession1, 1));
				thread.start();
				return;
			}
			case 2:
				Thread.currentThread().setName("TimingSessionThread");
				this.manager.audioCapture.start(null);
				return;
			case 3: {
				Thread.currentThread().setName("InitStepsDoneThread");
				manager = this.manager;
				// started is set before EventInitDone is posted, so subscribers that read it after
				// the event see true.
				manager.sessionState.started.set(true);
				OverlayManager.initDoneRealtime = SystemClock.elapsedRealtime();

				EventBus eventBus = MainApplication.eventBus;
				eventBus.post(new EventInitDone());

				if (MainApplication.getConfig(manager.service).isTurnScreenOff()) {
					app.util3.AppUtils.setDisplayPower(0);
				}

				if (MainApplication.isLineageNotAboveOne()
						&& MainApplication.getConfig(manager.service).isLedVisible()) {
					SystemUtils.resetLeds();
					SystemUtils.setLedsBright();
				}

				// the main screen is requested unless the device constraint equals 1000
				SessionState sessionState = manager.sessionState;
				// This first check reads the secondary resource state. For example, transferType 3
				// with unborrowConstraint 1000, or transferType 1 with takeConstraint 1000,
				// suppresses the event, while any other transfer type keeps autoEnterIdle true.
				// The isAutoEnter setting posts the event regardless.
				ResourceState resourceState = (ResourceState) sessionState.deviceInfo.resourceStates.secondary;
				int transferType = resourceState.transferType;
				boolean autoEnterIdle = true;
				if (transferType == 3) {
					if (resourceState.unborrowConstraint == 1000) {
						autoEnterIdle = false;
					}
				} else if (transferType == 1) {
					if (resourceState.takeConstraint == 1000) {
						autoEnterIdle = false;
					}
				}
				if (MainApplication.getConfig(manager.service).isAutoEnter() || autoEnterIdle) {
					AppUtils.logDebug("SM202109260630", "Device Require StartMainScreen");
					eventBus.post(new EventMainScreenStart());
				}

				// Each sleep below is followed by an isReady() check, so a session that drops
				// during the wait skips the remaining steps.
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
				}

				if (manager.sessionState.isReady()) {
					sessionState = manager.sessionState;
					// The same 1000 test runs against the primary resource state. Its result
					// decides whether EventAudioIdle is posted, and the event goes out only when
					// sessionState.modes.isEntityActive() is false.
					resourceState = (ResourceState) sessionState.deviceInfo.resourceStates.primary;

					transferType = resourceState.transferType;
					autoEnterIdle = true;
					if (transferType == 1) {
						if (resourceState.takeConstraint == 1000) {
							autoEnterIdle = false;
						}
					} else if (transferType == 3) {
						if (resourceState.unborrowConstraint == 1000) {
							autoEnterIdle = false;
						}
					}

					if (autoEnterIdle && !sessionState.modes.isEntityActive()) {
						MainApplication.eventBus.post(new EventAudioIdle());
					}

					// enabled is set whenever the session is still ready after the first sleep,
					// whatever the idle decision was.
					manager.enabled = true;

					try {
						Thread.sleep(2000L);
					} catch (InterruptedException e) {
					}

					if (manager.sessionState.isReady()) {
						NowPlayingInfo nowPlaying = manager.sessionState.nowPlaying;
						// nowPlaying gets fixed values: status 2 is posted with EventMusicStart.
						// After 50 ms and another ready check, the status becomes 1 with a 180000
						// ms (3 minute) track at queue position 2 of 10, reported through
						// AudioStatusReport.
						nowPlaying.playbackStatus = 2;
						nowPlaying.appName = "ACME";
						nowPlaying.appBundleId = "com.alvanor.musicplayer";
						MainApplication.eventBus.post(new EventMusicStart());

						try {
							Thread.sleep(50L);
						} catch (InterruptedException e) {
						}

						if (manager.sessionState.isReady()) {
							nowPlaying.playbackStatus = 1;
							nowPlaying.queueIndex = 2;
							nowPlaying.queueCount = 10;
							nowPlaying.title = "--";
							nowPlaying.duration = 180000;
							nowPlaying.artist = "";
							nowPlaying.albumTitle = "";
							MainApplication.eventBus.post(new AudioStatusReport());
						}

						if (MainApplication.getConfig(manager.service).isAmapForward()) {
							MainApplication.eventBus.post(new EventPostmanToggle());
						}

						if (MainApplication.isLineageNotAboveOne() && MainApplication.getConfig(manager.service).isUseCarGps()) {
							MainApplication.eventBus.post(new EventGpsStart());
						}

						String[] autoStart = MainApplication.getConfig(manager.service).getAutoStart();
						app.autostart.AutoStartManager helper = new app.autostart.AutoStartManager();

						// Each autoStart entry is split on '&' into one String[] per app. If
						// splitting throws, the entries already added are kept and the
						// AutoStartTask still starts on its own thread with them.
						if (autoStart != null && autoStart.length >= 1) {
							ArrayList<String[]> appLists = new ArrayList<String[]>();
							try {
								for (String s : autoStart) {
									appLists.add(s.split("&"));
								}
							} catch (Exception e) {
								AppUtils.logThrowableWithTag(e, "AutoStartManager");
							}

							(new Thread(new AutoStartTask(helper, appLists, 2, manager))).start();
						}

						CloudConfigService.startSyncServiceStatus(manager.service);
						CloudConfigService.startSyncCloudConfig(manager.service);
						Context context = manager.service;
						int idleState = UpgradeService.idleState;
						Intent intent = new Intent("com.alvanor.lanberex.UpgradeService");
						intent.setPackage("com.alvanor.lanberex");
						intent.putExtra("aim", "pc.intent.action.UPGRADE_CHECK");
						intent.putExtra("withNotify", false);
						context.startService(intent);

						Intent romIntent = new Intent("org.lineageos.updater.action.CHECK_ROM_UPDATE");
						romIntent.addFlags(16777216);
						romIntent.setPackage("org.lineageos.updater");
						manager.service.sendBroadcastAsUser(romIntent, UserHandle.CURRENT);

						// The posted flag is bit 2 of SR.r2's result for the user id; for example,
						// a result of 5 (binary 101) gives true and 3 (binary 011) gives false.
						MainApplication.eventBus.post(new FlagHolder((SR.r2(manager.sessionState.userId) >> 2 & 1) != 0));
					}
				}

				return;
			}
			default: {
				Thread.currentThread().setName("VideoRecordThread");
				android.os.Process.setThreadPriority(-2);

				// Each pass either drains the current encoder or, when there is none, builds and
				// starts one. A drain that throws or a start that fails leaves videoEncoder null,
				// so the next pass builds a fresh one for as long as manager.running stays true.
				do {
					manager = this.manager;
					if (manager.videoEncoder != null) {
						while (manager.running.get()) {
							VideoEncoder encoder = manager.videoEncoder;
							try {
								// A timeout of -1 blocks until the codec has output, so this
								// thread waits here rather than spinning; a return of -1 is
								// INFO_TRY_AGAIN_LATER and is skipped.
								int outputIndex = encoder.codec.dequeueOutputBuffer(encoder.bufferInfo, -1L);
								if (outputIndex != -1) {
									// Non-negative values are buffer indices and -2 is
									// INFO_OUTPUT_FORMAT_CHANGED; other negative codes are
									// ignored.
									if (0 <= outputIndex) {
										ByteBuffer outputBuffer = encoder.codec.getOutputBuffer(outputIndex);
										encoder.listener.onFrame(outputBuffer);
									} else if (-2 == outputIndex) {
										// keep the codec config buffers without their 4-byte start code
										MediaFormat outputFormat = encoder.codec.getOutputFormat();
										ByteBuffer csd0Buffer = outputFormat.getByteBuffer("csd-0");
										ByteBuffer csd1Buffer = outputFormat.getByteBuffer("csd-1");
										// For example, a 20-byte csd-0 gives a 16-byte csd0 copied
										// from offset 4.
										int len0 = csd0Buffer.remaining() - 4;
										int len1 = csd1Buffer.remaining() - 4;

										encoder.csd0 = new byte[len0];
										encoder.csd1 = new byte[len1];

										csd0Buffer.position(4);
										csd1Buffer.position(4);

										csd0Buffer.get(encoder.csd0, 0, len0);
										csd1Buffer.get(encoder.csd1, 0, len1);
									}
								}

								// Only real buffer indices are returned to the codec, because
								// status codes have no buffer to release.
								if (0 <= outputIndex) {
									encoder.codec.releaseOutputBuffer(outputIndex, false);
								}
							} catch (Throwable t) {
								// Any error while draining releases the encoder and clears the
								// field, which leaves the inner loop and makes the outer loop
								// rebuild it.
								manager = this.manager;
								VideoEncoder failedEncoder = manager.videoEncoder;
								if (failedEncoder != null) {
									failedEncoder.release();
									manager.videoEncoder = null;
								}
								break;
							}
						}
					} else {
						VideoEncoder videoEncoder;
						videoEncoder = new VideoEncoder(manager.sessionState.widthPixels, manager.sessionState.heightPixels, manager.sessionState.densityDpi, manager.sessionState.maxFps, manager.sessionState.deviceInfo.getManufacturer(), manager.sessionState.deviceInfo.getModel(), new VideoFrameListener(manager), manager.service);
						manager.videoEncoder = videoEncoder;
						AtomicBoolean startSuccess = new AtomicBoolean(false);
						videoEncoder = manager.videoEncoder;
						encoderTask = new EncoderSubscriber(videoEncoder, 1);
						Single configureTask = Single.create(encoderTask);

						// retry(10) re-runs the EncoderSubscriber kind 1 task up to 10 more times
						// on error; after it succeeds, the kind 0 task runs. retry(2)
						// re-subscribes the whole pair, so a kind 1 task that always fails is
						// tried 33 times (11 per round, 3 rounds).
						Single configureRetried = configureTask.retry(10L);
						VideoEncoder startEncoder = videoEncoder;
						io.reactivex.rxjava3.functions.Function startMapper = v -> Single.create(new EncoderSubscriber(startEncoder, 0));
						Single startTask = configureRetried.flatMap(startMapper);
						Single startRetried = startTask.retry(2L);
						SessionResultConsumer consumer = new SessionResultConsumer(manager, 0);
						// doOnSuccess copies the encoder's profile and level into the session
						// state before the success flag is set.
						Single startReported = startRetried.doOnSuccess(consumer);

						Disposable subscription = startReported.subscribe(
								new FlagSetterConsumer(startSuccess, 0),
								new FlagSetterConsumer(startSuccess, 1));

						// block until the encoder start chain has finished
						while (!subscription.isDisposed()) {
							try {
								Thread.sleep(1L);
							} catch (InterruptedException e) {
							}
						}

						if (!startSuccess.get()) {
							videoEncoder = manager.videoEncoder;
							if (videoEncoder != null) {
								videoEncoder.release();
								manager.videoEncoder = null;
							}
						}
					}
				} while (this.manager.running.get());

				// Once running is false, any remaining encoder is released so none outlives this
				// thread.
				manager = this.manager;
				VideoEncoder lastEncoder = manager.videoEncoder;
				if (lastEncoder != null) {
					lastEncoder.release();
					manager.videoEncoder = null;
				}
				return;
			}
		}
	}
}

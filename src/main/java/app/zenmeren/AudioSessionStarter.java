/*
 * Runs on a worker thread to bring up one media send path on the shared CarConnectionController.
 * Kind 0 builds and starts the audio send session and marks the transport as media-on and nav-off.
 * Any other kind builds an AudioSender, stores it as manager.videoSender, starts it, and turns on
 * encoding and the video transport flag.
 */
package app.zenmeren;

import app.di.ComponentGraph;
import app.model.IntPairWithName;
import app.pc.SessionState;
import app.sender.AudioSender;
import recorder.EncoderSyncRequest;
import com.alvanor.lanberex.MainApplication;
import com.alvanor.lanberex.conn.session.audio.MainAudioSendSession;

public final class AudioSessionStarter implements Runnable {
	public final int kind;
	public final CarConnectionController manager;
	public final IntPairWithName config;

	public AudioSessionStarter(CarConnectionController manager, IntPairWithName config, int kind) {
		this.kind = kind;
		this.manager = manager;
		this.config = config;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0: {
				// -16 is the audio priority level of android.os.Process; the other branch uses -2,
				// the foreground level.
				android.os.Process.setThreadPriority(-16);
				CarConnectionController manager = this.manager;
				SessionState state = manager.sessionState;
				// config.first is stored before the session starts, and the transport flags change
				// only after start returns.
				state.audioDataPort = config.first;
				manager.audioSendSession = new MainAudioSendSession(manager.dependencies, config.name);
				this.manager.audioSendSession.start(null);
				this.manager.sessionState.transport.mediaOn = true;
				this.manager.sessionState.transport.navOn = false;
				break;
			}
			default: {
				android.os.Process.setThreadPriority(-2);
				CarConnectionController manager = this.manager;
				manager.sessionState.videoDataPort = config.first;
				ComponentGraph dependencies = manager.dependencies;
				AudioSender sender = new AudioSender(dependencies);
				// These resets matter to VideoFrameListener.onFrame: configured set to false makes
				// it set the sender up on the first usable frame, and a null sendThread lets it
				// start the send thread once.
				sender.nativeHandle = 0L;
				sender.stopped = false;
				sender.configured = false;
				sender.sendThread = null;
				sender.sentCount = 0L;
				sender.state = dependencies.sessionStateProvider.get();
				sender.connectService = dependencies.serviceProvider.get();
				sender.manager = dependencies.controllerProvider.get();
				manager.videoSender = sender;
				this.manager.videoSender.start(null);
				// encoding is set only after videoSender is assigned and started, because onFrame
				// reads manager.videoSender as soon as encoding is true.
				this.manager.encoding = true;
				MainApplication.eventBus.post(new EncoderSyncRequest());
				this.manager.sessionState.transport.videoOn.set(true);
				this.manager.sessionState.transport.pending = false;
				break;
			}
		}
	}
}

package app.zenmeren;

import app.di.ComponentGraph;
import app.model.LongIntPair;
import app.pc.SessionState;
import quarenia.AudioSender;
import app.util.AppUtils;
import com.alvanor.lanberex.MainApplication;
import com.alvanor.lanberex.conn.LorlaNorService;
import java.util.concurrent.atomic.AtomicBoolean;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

/**
 * Each started session holds one count in manager.activeSessions until it stops. The stop-wait thread
 * polls that count until it reaches zero.
 */
public abstract class BaseSession {
	public final AtomicBoolean running = new AtomicBoolean(false);
	public SessionState state;
	public CarConnectionController manager;
	public LorlaNorService connectService;

	public BaseSession(ComponentGraph componentGraph) {
		componentGraph.inject(this);
		new Exception(getTag() + "is UnActive");
	}

	public abstract String getTag();

	// stops this session when a stop event for the current connection arrives
	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onSessionEvent(LongIntPair event) {
		// Events for other connection ids are ignored; count is passed on as the stop code.
		if (manager.connectionId == event.time) {
			stop(event.count);
		}
	}

	public final void start(AudioSender param) {
		if (!!manager.stopRequested) {
			AppUtils.logDebug(getTag(), "start failed, manager had stop");
			return;
		}
		// Only one caller gets past this per start. A repeated start leaves the count unchanged.
		if (!running.compareAndSet(false, true)) {
			return;
		}
		AppUtils.logDebug(getTag(), "Start=========");
		manager.activeSessions.incrementAndGet();
		MainApplication.eventBus.register(this);
		doStart(param);
	}

	public final void stop(int reason) {
		// This goes ahead only after a successful start, so the decrement always pairs with the
		// increment in start.
		if (!running.compareAndSet(true, false)) {
			return;
		}
		AppUtils.logDebug(getTag(), "Stop start=========");
		MainApplication.eventBus.unregister(this);

		doStop(reason);
		manager.activeSessions.decrementAndGet();
		AppUtils.logDebug(getTag(), "Stop end=========");
	}


	public abstract void doStart(AudioSender param);

	public abstract void doStop(int reason);
}

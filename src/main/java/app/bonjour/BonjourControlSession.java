/*
 * Starts by posting a reconnect event and subscribing to a search Single made by GenericTask kind
 * 21. SessionCallback kind 0 decides retries, kind 1 takes the result and kind 2 the final error.
 * The search publishes its emitter in connection, which lets doStop complete it from another
 * thread. The shared parts come from the ComponentGraph providers, so every session of the same
 * graph sees the same state, service, controller and connection manager.
 */
package app.bonjour;

import app.zenmeren.BaseSession;
import app.zenmeren.CarConnectionController;

import app.di.ComponentGraph;

import app.handlers.GenericTask;

import app.model.EventReconnect;

import app.pc.SessionState;

import app.lorlanor.step.ConnectionManager;

import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.core.Single;

import app.util.AppUtils;

import quarenia.AudioSender;

import com.alvanor.lanberex.MainApplication;
import com.alvanor.lanberex.conn.LorlaNorService;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This session finds the local address, searches mDNS for the accessory, and connects the HTTP
 * control channel to the first address that answers.
 */
public final class BonjourControlSession extends BaseSession {
    public final AtomicBoolean connected = new AtomicBoolean(false);
    public final ConnectionManager httpClient;
    /**
     * Volatile because onSubscribe writes it on the search thread and doStop reads it on another.
     */
    public volatile SingleEmitter connection = null;
    public InetAddress localAddress = null;
    public long startTime = 0;
    /**
     * A plain HashSet, although it is read and written by several connect threads.
     */
    public final HashSet triedAddresses = new HashSet<>();

    public BonjourControlSession(ComponentGraph componentGraph) {
        super(componentGraph);
        this.state = (SessionState) componentGraph.sessionStateProvider.get();
        this.connectService = (LorlaNorService) componentGraph.serviceProvider.get();
        this.manager = (CarConnectionController) componentGraph.controllerProvider.get();
        this.httpClient = (ConnectionManager) componentGraph.connectionManagerProvider.get();
    }

    @Override // app.zenmeren.BaseSession
    public String getTag() {
        return "BonjourSession";
    }

    @Override // app.zenmeren.BaseSession
    public void doStart(AudioSender audioSender) {
        AppUtils.logEntry("BonjourSession", "bonjour session start");
        MainApplication.eventBus.post(new EventReconnect());
        // retryWhen resubscribes to the whole Single, so each retry runs GenericTask's subscribe
        // again from the start.
        Single.create(new GenericTask(21, this)).retryWhen(new SessionCallback(this, 0)).subscribe(new SessionCallback(this, 1), new SessionCallback(this, 2));
    }

    @Override // app.zenmeren.BaseSession
    public void doStop(int reason) {
        try {
            // Reading the field once into a local keeps a concurrent write from changing the
            // emitter between the check and the call.
            SingleEmitter target = this.connection;
            if (target != null) {
                SingleEmitter emitter = (SingleEmitter) target;
                // A disposed emitter is skipped, so stopping after the search has already finished
                // does nothing.
                if (!emitter.isDisposed()) {
                    // Completing with an empty string ends the search early, so cleanup runs. Any
                    // error is swallowed so that stopping always returns.
                    emitter.onSuccess("");
                    this.connection = null;
                }
            }
        } catch (Throwable th) {
        }
    }
}

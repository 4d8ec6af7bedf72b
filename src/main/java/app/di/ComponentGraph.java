/*
 * Ties one connection's parts together: each ComponentProvider field makes its part on the first
 * get. The Supplier fields and inject read those providers when they are called, not when they are
 * made. The provider fields must be assigned before any supplier or inject runs, or those calls
 * throw NullPointerException.
 */
package app.di;

import app.bonjour.BonjourSession;
import app.event.EventSession;
import app.lorlanor.step.ConnectionManager;
import app.pc.SessionState;
import app.zenmeren.BaseSession;
import app.zenmeren.CarConnectionController;
import capture.AudioCapture;
import com.alvanor.lanberex.conn.LorlaNorService;
import usbsession.AccessoryBulkReader;
import usbsession.UsbConnectionSession;

import java.util.function.Supplier;

/**
 * One connection's object graph: each field gives the one instance of its part, made on first use.
 * CarConnectionController fills the fields; sessions take their shared parts from here.
 */
public final class ComponentGraph {
    public ComponentProvider<LorlaNorService> service;
    public ComponentProvider<SessionState> sessionState;
    public ComponentProvider<AccessoryBulkReader> bulkReader;
    public ComponentProvider<BonjourSession> bonjourSession;
    public ComponentProvider<CarConnectionController> controller;
    public ComponentProvider<AudioCapture> audioCapture;
    public ComponentProvider<EventSession> eventSession;
    public ComponentProvider<UsbConnectionSession> usbSession;
    public ComponentProvider<ConnectionManager> connectionManager;

    // The suppliers the sessions read the same parts through.
    public final Supplier<SessionState> sessionStateProvider = () -> sessionState.get();
    public final Supplier<LorlaNorService> serviceProvider = () -> service.get();
    public final Supplier<CarConnectionController> controllerProvider = () -> controller.get();
    public final Supplier<ConnectionManager> connectionManagerProvider = () -> connectionManager.get();

    /** Gives a session the connection's state, service and controller. */
    public void inject(BaseSession session) {
        // Each get may create its part on first use; sessionState, service and controller come
        // from the GraphBuilder, so the session receives the builder's own objects.
        session.state = sessionState.get();
        session.connectService = service.get();
        session.manager = controller.get();
    }
}

/*
 * A lazy holder keyed by id. get() uses double-checked locking on a volatile field, so concurrent
 * first calls create the part once and every thread sees it fully built. Ids 3, 7 and 8 hand back
 * objects already on the GraphBuilder. The other ids construct a new part around builder.graph,
 * which must be set first.
 */
package app.di;

import app.bonjour.BonjourSession;
import app.event.EventSession;
import app.lorlanor.step.ConnectionManager;
import capture.AudioCapture;
import usbsession.AccessoryBulkReader;
import usbsession.UsbConnectionSession;

/**
 * Provider of one part of a connection's graph, chosen by id; the part is made once, on the first
 * get(), and the same instance is returned after that.
 */
public final class ComponentProvider<T> {
    private final GraphBuilder builder;
    private final int id;
    private volatile Object instance;

    public ComponentProvider(GraphBuilder builder, int id) {
        this.builder = builder;
        this.id = id;
    }

    @SuppressWarnings("unchecked")
    public T get() {
        Object result = instance;
        // A null result leaves instance null, so a later get() calls create() again; for id 3 this
        // picks up builder.sessionState once it has been set.
        if (result == null) {
            synchronized (this) {
                result = instance;
                if (result == null) {
                    result = create();
                    instance = result;
                }
            }
        }
        return (T) result;
    }

    private Object create() {
        switch (id) {
            case 1:
                return new BonjourSession(builder.graph);
            case 3:
                return builder.sessionState;
            case 4:
                return new EventSession(builder.graph);
            case 5:
                return new ConnectionManager(builder.graph);
            case 6:
                return new AccessoryBulkReader(builder.graph);
            case 7:
                return builder.service;
            case 8:
                return builder.controller;
            case 9:
                return new AudioCapture(builder.graph);
            case 10:
                return new UsbConnectionSession(builder.graph);
            default:
                // Any other id, such as 2, fails on the first get().
                throw new AssertionError(id);
        }
    }
}

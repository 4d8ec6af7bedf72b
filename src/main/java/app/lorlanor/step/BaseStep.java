package app.lorlanor.step;

import app.pc.SessionState;

import io.netty.handler.codec.http.FullHttpRequest;

import io.reactivex.rxjava3.core.SingleEmitter;

/**
 * Shared fields for request steps: the session, its state, the request being built and the target
 * for its result.
 */
public abstract class BaseStep {
    public final SessionState config;
    public FullHttpRequest request;
    public final ConnectionManager manager;
    public SingleEmitter result;
    // The same session and connection under the names the request builders use.
    public final SessionState session;
    public final ConnectionManager connection;

    public BaseStep(ConnectionManager manager, SessionState config) {
        this.manager = manager;
        this.connection = manager;
        this.config = config;
        this.session = config;
    }
}

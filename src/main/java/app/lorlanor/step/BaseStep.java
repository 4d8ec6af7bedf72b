/*
 * Holds the state a step shares: the owning ConnectionManager and SessionState, fixed in the
 * constructor, plus a request and an emitter that are assigned later.
 */
package app.lorlanor.step;

import app.pc.SessionState;

import io.netty.handler.codec.http.FullHttpRequest;

import io.reactivex.rxjava3.core.SingleEmitter;

public abstract class BaseStep {
    public final SessionState state;
    public FullHttpRequest request;
    public final ConnectionManager manager;
    public SingleEmitter result;

    public BaseStep(ConnectionManager manager, SessionState state) {
        this.manager = manager;
        this.state = state;
    }
}

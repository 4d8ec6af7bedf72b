package app.model;

import app.pc.SessionState;

/** Mutable carrier for a session state. */
public final class SessionStateEvent {
    /**
     * Null until a caller assigns a session state.
     */
    public SessionState sessionState;
}

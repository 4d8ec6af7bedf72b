package airplay.step;

import app.pc.SessionState;
import app.lorlanor.step.BaseStep;
import app.lorlanor.step.ConnectionManager;

/**
 * Per-request state for InfoStep: request, emitter, manager and state come from BaseStep.
 */
public final class InfoStepState extends BaseStep {
    public InfoStepState(ConnectionManager connectionManager, SessionState sessionState) {
        super(connectionManager, sessionState);
    }
}

/*
 * Adds nothing to LogConsumer; kind is passed straight to its constructor.
 */
package androidx.constraintlayout.core.state;

import app.lorlanor.step.LogConsumer;

/**
 * The app's merged log-only consumer lambda (R8 put it in this package; no library holds it):
 * the end of a fire-and-forget chain, as LogConsumer.
 */
public final class LoggingConsumer extends LogConsumer {
    public LoggingConsumer(int kind) {
        super(kind);
    }
}

package androidx.constraintlayout.core.state;

import app.lorlanor.step.LogConsumer;

/**
 * The app's merged log-only consumer lambda (R8 put it under this name; no library holds it):
 * the end of a fire-and-forget chain, as LogConsumer.
 */
public final class b_2 extends LogConsumer {
    public b_2(int kind) {
        super(kind);
    }
}

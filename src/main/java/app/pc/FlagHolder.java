/*
 * Groups on/off flags shared across threads; the AtomicBoolean in videoOn is never created here.
 */
package app.pc;

import java.util.concurrent.atomic.AtomicBoolean;

public final class FlagHolder {
    public volatile boolean mediaOn;
    public volatile boolean navOn;
    public AtomicBoolean videoOn;
    public volatile boolean pending;
}

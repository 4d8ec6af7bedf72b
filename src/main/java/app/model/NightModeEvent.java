/*
 * Bus payload holding one boolean flag, which subscribers read from the public final field.
 */
package app.model;

/** Immutable wrapper around a boolean. */
public final class NightModeEvent {
    /**
     * Fixed at construction; there is no setter.
     */
    public final boolean value;

    public NightModeEvent(boolean value) {
        this.value = value;
    }
}

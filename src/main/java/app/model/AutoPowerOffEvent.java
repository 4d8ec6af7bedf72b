package app.model;

/** Bus event: the box has been idle long enough to prompt the auto power-off. */
public final class AutoPowerOffEvent {
    /** The configured auto power-off time. */
    public int time;
}

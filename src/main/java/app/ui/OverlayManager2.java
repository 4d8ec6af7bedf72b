package app.ui;

/**
 * Owner of the overlay windows' shared state: when the connection's init finished (elapsed
 * realtime), which the countdown overlays measure from.
 */
public final class OverlayManager2 {
    public static long initDoneRealtime;
}

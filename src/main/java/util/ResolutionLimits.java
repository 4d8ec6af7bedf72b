/*
 * One static, mutable setting shared by every caller; it starts at 0.
 */
package util;

/**
 * Largest screen edge the encoder is set up for; 0 means no limit. An edge up to 2048 keeps the
 * encoder at 30 fps and 10 Mbit/s.
 */
public final class ResolutionLimits {
    public static int maxEdge;

    private ResolutionLimits() {
    }
}

/*
 * Base type with one mutable, untyped session slot, so any session object fits.
 */
package host;

/**
 * Owner of a control-channel pipeline: the session whose channel the pipeline records
 * (a ConnectionManager).
 */
public class ChannelHost {
    public Object session;
}

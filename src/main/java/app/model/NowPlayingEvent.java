/*
 * Bus payload with a track's title, album title, artist and duration, filled and read through
 * public fields.
 */
package app.model;

/**
 * Three mutable text values plus an int.
 */
public final class NowPlayingEvent {
    /**
     * Starts as three nulls and a duration of 0.
     */
    public String title;
    public String albumTitle;
    public String artist;
    public int duration;
}

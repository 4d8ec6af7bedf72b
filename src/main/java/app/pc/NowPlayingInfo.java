/*
 * Plain mutable record with no logic; ints start at 0 and strings at null, so a fresh record's
 * status of 0 matches neither documented status.
 */
package app.pc;

/**
 * The now-playing record SessionState keeps for the car (SessionState.nowPlaying), as IapSession
 * reports it in the iAP2 now-playing update: playback status, queue index and
 * queue count, title, album and artist, duration in ms, and the playing
 * app's name and bundle id.
 */
public final class NowPlayingInfo {
    // playback status: 1 playing, 2 paused
    public int playbackStatus;
    // queue index
    public int queueIndex;
    // title, album, artist, app name, app package
    public String title;
    public String albumTitle;
    public String artist;
    public String appName;
    /**
     * Stored as received, with no check on its format.
     */
    public String appBundleId;
    // queue count
    public int queueCount;
    // duration in ms
    public int duration;
}

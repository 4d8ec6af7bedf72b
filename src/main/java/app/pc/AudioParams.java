package app.pc;

/**
 * The now-playing record SessionState keeps for the car (SessionState.status), as IapSession
 * reports it in the iAP2 now-playing update: playback status (mode), queue index (channels) and
 * queue count (sampleRate), title, album and artist, duration in ms (bitRate), and the playing
 * app's name and bundle id (source, target).
 */
public final class AudioParams {
    // playback status: 1 playing, 2 paused
    public int mode;
    // queue index
    public int channels;
    // title, album, artist, app name, app package
    public String codec;
    public String format;
    public String profile;
    public String source;
    public String target;
    // queue count
    public int sampleRate;
    // duration in ms
    public int bitRate;
}

package app.pc;

/**
 * The now-playing record SessionState keeps for the car (SessionState.status): update type (mode),
 * play state, position and duration, title, album and artist, and the playing app's name and
 * package.
 */
public final class AudioParams {
    public int mode;
    // play state
    public int channels;
    // title, album, artist, app name, app package
    public String codec;
    public String format;
    public String profile;
    public String source;
    public String target;
    // position in ms
    public int sampleRate;
    // duration in ms
    public int bitRate;
}

package app.iap;

/**
 * Bus event without data: the now-playing record in SessionState.nowPlaying changed and is to be reported to the car.
 */
public final class AudioStatusReport {
}

package app.iap;

/**
 * Bus event without data: a (stand-in) player is now playing; its app identity is to be reported to the car.
 */
public final class EventMusicStart {
}

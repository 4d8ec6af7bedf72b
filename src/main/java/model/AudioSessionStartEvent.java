package model;

/**
 * Bus event without data: the main-audio send session has started.
 */
public final class AudioSessionStartEvent {
}

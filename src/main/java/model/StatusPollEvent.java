package model;

/**
 * Bus event without data: running sessions are asked to check their native status.
 */
public final class StatusPollEvent {
}

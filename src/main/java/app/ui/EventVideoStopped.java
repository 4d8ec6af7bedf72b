package app.ui;

/**
 * Bus event without data: the video stream of the current start is to stop.
 */
public final class EventVideoStopped
{
}

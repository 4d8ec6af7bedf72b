/*
 * Mutable carrier; timestamp stays 0 until the poster sets it to the acknowledged start's stamp.
 */
package app.ui;

/**
 * Bus event: the server answered for the video start stamped with timestamp (see TimestampHolder).
 */
public final class EventVideoStartAck
{
    public long timestamp;
}

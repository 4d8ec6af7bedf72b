/*
 * Mutable holder for one long timestamp; this code sets no unit for it.
 */
package app.ui;

public final class  TimestampHolder
{
    public long timestamp;
}

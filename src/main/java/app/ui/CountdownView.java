/*
 * A plain text view whose setTime writes the number as text without clamping; NotifyService clamps
 * its first value with Math.max.
 */
package app.ui;

import android.content.Context;
import android.widget.TextView;

/**
 * The countdown window on the car screen: shows the seconds left, set once a second by
 * CountdownRunnable.
 */
public final class CountdownView extends TextView {
    public CountdownView(Context context) {
        super(context);
    }

    public final void setTime(int seconds) {
        setText(String.valueOf(seconds));
    }
}

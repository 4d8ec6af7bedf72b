package crypto;

import android.content.Context;

/**
 * A holder R8 merged several classes into (kind chooses the role). Kind 13 is a touch
 * descriptor parsed from a HID report descriptor: first, second and third hold the X, Y and
 * tip/flags fields (app.resources.ResourceEntry each).
 */
public final class CloudTask {
    public final int kind;
    public Object first;
    public Object second;
    public Object third;

    public CloudTask(int kind, int flags) {
        this.kind = kind;
    }

    /** The role connection.ConnectionManager keeps: made once from a context, which first holds. */
    public CloudTask(Context context) {
        this.kind = 0;
        this.first = context;
    }
}

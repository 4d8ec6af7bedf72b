/*
 * A mutable holder whose slots mean different things depending on kind. The generic slots first,
 * second and third are filled after construction. The two icon slots are set only by the
 * four-argument constructor. Kind 0 comes only from the context constructor.
 */
package crypto;

import android.content.Context;

/**
 * A holder R8 merged several classes into (kind chooses the role). Kind 13 is a touch
 * descriptor parsed from a HID report descriptor: first, second and third hold the X, Y and
 * tip/flags fields (app.resources.ResourceEntry each). Kind 14 is the view binding of the header
 * included in activity_user_config: the logo and the "follow us" icon. app.qrcode.Segment keeps
 * one as the ZXing result list it belongs to.
 */
public final class MergedHolder {
    public final int kind;
    public Object first;
    public Object second;
    public Object third;
    public Object firstIcon;
    public Object secondIcon;

    /**
     * Leaves every slot null; callers fill first, second and third afterwards.
     */
    public MergedHolder(int kind, int flags) {
        this.kind = kind;
    }

    /** The role connection.ConnectionManager keeps: made once from a context, which first holds. */
    public MergedHolder(Context context) {
        this.kind = 0;
        this.first = context;
    }

    public MergedHolder(Object root, Object firstIcon, int kind, Object secondIcon) {
        this.kind = kind;
        this.firstIcon = firstIcon;
        this.secondIcon = secondIcon;
    }
}

/*
 * Dialog button listener that takes a kind code and a value at construction and dismisses the
 * dialog when clicked.
 */
package app.update;

import android.content.DialogInterface;

/**
 * Dialog click listener that dismisses the dialog, shared by the update dialogs.
 */
public final class DismissClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object value;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Both branches dismiss in the same way, so the click result does not depend on kind, and
        // value is not read here.
        switch (kind) {
            case 0: {
                dialogInterface.dismiss();
                return;
            }
            default: {
                dialogInterface.dismiss();
                return;
            }
        }
    }

    public DismissClickListener(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }
}

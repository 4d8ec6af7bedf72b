/*
 * Runnable whose kind selects the action. Kind 1 passes the target ImageWidthListener's image view
 * and key to a ViewPostTask of kind 3 and runs it right away on the current thread.
 */
package com.google.android.material.datepicker;

import app.ui.ImageWidthListener;
import runnables.ViewPostTask;

/**
 * The app's own R8-merged lambda (not Material's). Kind 1, posted by ImageWidthListener once the
 * view has a new width: draws the listener's key as a QR code into its image view at that size.
 */
public final class QrCodeDrawRunnable implements Runnable {
    public final int width;
    public final int kind;
    public final Object target;

    public QrCodeDrawRunnable(int width, int kind, Object target) {
        this.width = width;
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1: {
                ImageWidthListener listener = (ImageWidthListener) target;
                // ViewPostTask sizes the code from the view's current width and height, falling
                // back to 512 px. A null activity is accepted because kind 3 never reads it.
                new ViewPostTask(null, listener.imageView, 3, listener.key).run();
                break;
            }
        }
    }
}

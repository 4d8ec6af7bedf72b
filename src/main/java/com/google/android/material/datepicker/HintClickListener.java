/*
 * Click listener whose kind selects the action. Only kind 1 does anything: it builds a new
 * OverlayRunnable in mode 2 for the target's owner and runs it at once, on the thread that handles
 * the click.
 */
package com.google.android.material.datepicker;

import android.view.View;

import app.ui.OverlayRunnable;

/**
 * The app's own R8-merged lambda (not Material's). Kind 1, the click on the overlay hint text:
 * removes the hint (OverlayRunnable mode 2).
 */
public final class HintClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public HintClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 1: {
                // For kind 1 the target must be an OverlayRunnable, or the cast throws.
                new OverlayRunnable(((OverlayRunnable) target).owner, 2).run();
                break;
            }
        }
    }
}

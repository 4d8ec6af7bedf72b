package com.google.android.material.bottomsheet;

/**
 * Stand-in for the window-insets callback of a newer BottomSheetBehavior than Material 1.4.0 (whose
 * inset fields are private), for the dead insets role of app.core2.DispatchHolder:
 * shouldHandleGestureInsets applies the gesture inset, behavior holds the sheet's inset settings.
 */
public final class InsetsCallback {
    public boolean shouldHandleGestureInsets;
    public final Behavior behavior = new Behavior();

    public static final class Behavior {
        // The paddings and margins marked true are taken from the insets.
        public int insetTop;
        public int insetBottom;
        public int gestureInsetBottom;
        public boolean paddingBottomSystemWindowInsets;
        public boolean paddingLeftSystemWindowInsets;
        public boolean paddingRightSystemWindowInsets;
        public boolean marginLeftSystemWindowInsets;
        public boolean marginRightSystemWindowInsets;
        public boolean marginTopSystemWindowInsets;
        public int peekHeight;

        // Peek height grows by the gesture inset.
        public void updatePeekHeight() {
            // Assigns the gesture inset alone, so any earlier peekHeight is lost and no view is
            // laid out again.
            peekHeight = gestureInsetBottom;
        }
    }
}

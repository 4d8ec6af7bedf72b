package com.google.android.material.bottomsheet;

/**
 * Stand-in for the window-insets callback of a newer BottomSheetBehavior than Material 1.4.0 (whose
 * inset fields are private), for the dead insets role of app.core2.DispatchHolder: a applies the
 * gesture inset, b the sheet's inset settings.
 */
public final class InsetsCallback {
    public boolean a;
    public final Behavior b = new Behavior();

    public static final class Behavior {
        // w_3 top inset, v bottom inset, m gesture inset; o bottom padding, p/q left/right padding,
        // s/t/u left/right/top margins taken from the insets.
        public int w_3;
        public int v;
        public int m;
        public boolean o;
        public boolean p;
        public boolean q;
        public boolean s;
        public boolean t;
        public boolean u;
        public int peekHeight;

        // Peek height grows by the gesture inset.
        public void p() {
            peekHeight = m;
        }
    }
}

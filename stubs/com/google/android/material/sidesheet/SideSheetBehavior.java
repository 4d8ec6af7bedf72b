package com.google.android.material.sidesheet;

/**
 * Stand-in for Material's SideSheetBehavior (Material 1.8+, whose resources Debian's aapt 1 cannot
 * read), with only the sizes the right-sheet role of app.handlers.GenericTask reads: the sheet's
 * childWidth, the parentWidth and the innerMargin.
 */
public class SideSheetBehavior {
    /**
     * Plain public fields, with no CoordinatorLayout.Behavior parent and no sheet logic; sizes
     * never set read 0.
     */
    public int childWidth;
    public int parentWidth;
    public int innerMargin;
}

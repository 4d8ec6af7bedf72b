package com.google.android.material.sidesheet;

/**
 * Stand-in for Material's SideSheetBehavior (Material 1.8+, whose resources Debian's aapt 1 cannot
 * read), with only the sizes the right-sheet role of app.handlers.GenericTask reads: l the sheet
 * width, m the parent width, n the inner margin.
 */
public class SideSheetBehavior {
    public int l;
    public int m;
    public int n;
}

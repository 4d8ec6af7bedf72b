package theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

public abstract class ThemeUtils {

    public static final int[] themeAttrs = {android.R.attr.theme, androidx.appcompat.R.attr.theme};
    public static final int[] overlayAttrs = {com.alvanor.lanberex.R.attr.materialThemeOverlay};

    /**
     * Returns a wrapper themed with materialThemeOverlay from attrs or the default style. The
     * context is returned unchanged when no overlay is set or it already uses that theme.
     */
    public static Context wrapContext(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a =
                context.obtainStyledAttributes(attrs, overlayAttrs, defStyleAttr, defStyleRes);
        int themeId = a.getResourceId(0, 0);
        int contextTheme = context instanceof ContextThemeWrapper ? ((ContextThemeWrapper) context).getThemeResId() : 0;
        final boolean wrap = themeId != 0 && contextTheme != themeId; // Check if we need to wrap
        // Recycled as soon as the id is read. The array must not be used after this.
        a.recycle();

        if (wrap) {
            boolean shouldOverlay = context instanceof ContextThemeWrapper && ((ContextThemeWrapper) context).getThemeResId() == themeId;
            if (!shouldOverlay) {
                ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, themeId);

                // Check if we need to 'resolve' the context's 'theme' resource ID with the given style
                TypedArray ta = context.obtainStyledAttributes(attrs, themeAttrs);
                int theme = ta.getResourceId(0, 0);
                int appCompatTheme = ta.getResourceId(1, 0);
                ta.recycle();
                if (theme == 0) {
                    theme = appCompatTheme;
                }
                if (theme != 0) {
                    contextThemeWrapper.getTheme().applyStyle(theme, true);
                }
                return contextThemeWrapper;
            }
        }
        return context;
    }
}

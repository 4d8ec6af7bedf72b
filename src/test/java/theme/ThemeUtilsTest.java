/*
 * Checks ThemeUtils.wrapContext on the Robolectric application: style 0 gives back the same
 * context, the outlined TextInputLayout style yields a ContextThemeWrapper on the matching
 * edit-text overlay, and wrapping that wrapper again returns it unchanged.
 */
package theme;

import android.content.Context;

import androidx.appcompat.view.ContextThemeWrapper;

import com.alvanor.lanberex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ThemeUtilsTest {

    @Test
    public void wrapsOnlyWhenTheStyleSetsAnOverlay() {
        Context context = RuntimeEnvironment.getApplication();
        // With null and two zeros there is no style to take an overlay from, so the very same
        // instance must come back.
        assertSame(context, ThemeUtils.wrapContext(context, null, 0, 0));

        Context wrapped = ThemeUtils.wrapContext(context, null, 0,
                R.style.Widget_MaterialComponents_TextInputLayout_OutlinedBox);
        assertTrue(wrapped instanceof ContextThemeWrapper);
        assertEquals(R.style.ThemeOverlay_MaterialComponents_TextInputEditText_OutlinedBox,
                ((ContextThemeWrapper) wrapped).getThemeResId());
        // Already themed with the overlay: returned as it is.
        assertSame(wrapped, ThemeUtils.wrapContext(wrapped, null, 0,
                R.style.Widget_MaterialComponents_TextInputLayout_OutlinedBox));
    }
}

package text.window;

import java.util.Iterator;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

/**
 * 字符串处理的滑动窗口
 */
public final class CharSequenceWindow implements kotlin.sequences.Sequence {
    public final CharSequence input;

    public final int size;

    public final int step;

    public final Function2 transform;

    /**
     * Only input is null-checked; size and step are stored as given. Each iterator() call returns
     * a fresh WindowIterator.
     */
    public CharSequenceWindow(CharSequence input, int size, int step, Function2 transform) {
        Intrinsics.checkNotNullParameter(input, "input");
        this.input = input;
        this.size = size;
        this.step = step;
        this.transform = transform;
    }

    @Override
    public final Iterator iterator() {
        return new WindowIterator(this);
    }
}

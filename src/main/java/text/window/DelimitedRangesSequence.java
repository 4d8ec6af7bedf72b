/*
 * Holds the input, start index, range limit and match function for one delimiter split, and hands
 * out a new DelimitedRangesIterator on each iterator() call, so the sequence can be walked more
 * than once.
 */
package text.window;

import java.util.Iterator;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

/**
 * 字符串处理的滑动窗口
 */
public final class DelimitedRangesSequence implements kotlin.sequences.Sequence {
    public final CharSequence input;

    public final int startIndex;

    public final int limit;

    /**
     * Called with the input and a search index; returns a Pair of match index and match length, or
     * null when nothing more matches.
     */
    public final Function2 getNextMatch;

    /**
     * Only input is null-checked; startIndex and limit are stored as given. Each iterator() call returns
     * a fresh DelimitedRangesIterator.
     */
    public DelimitedRangesSequence(CharSequence input, int startIndex, int limit, Function2 getNextMatch) {
        Intrinsics.checkNotNullParameter(input, "input");
        this.input = input;
        this.startIndex = startIndex;
        this.limit = limit;
        this.getNextMatch = getNextMatch;
    }

    @Override
    public final Iterator iterator() {
        return new DelimitedRangesIterator(this);
    }
}

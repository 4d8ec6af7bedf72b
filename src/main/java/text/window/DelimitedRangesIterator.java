/*
 * Turns repeated calls to window.getNextMatch into a lazy series of IntRanges. hasNext and next
 * call calcNext only when no range is pending, and next then clears the pending range so the
 * following call computes a new one. currentStartIndex marks where the pending range begins and
 * nextSearchIndex where the next search starts; a nextSearchIndex of -1 means the last range has
 * been given.
 */
package text.window;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.Pair;
import kotlin.ranges.IntRange;

/**
 * Walks the ranges between the matches that window.getNextMatch finds in window.input: from index
 * window.startIndex, at most window.limit ranges when limit is positive, the last range running to the
 * end of the input.
 */
public final class DelimitedRangesIterator implements Iterator {
    public final DelimitedRangesSequence window;
    // -1: next range not computed yet, 0: no more ranges, 1: nextItem holds the next range
    public int nextState = -1;
    public int currentStartIndex;
    public int nextSearchIndex;
    public IntRange nextItem;
    public int counter;

    public DelimitedRangesIterator(DelimitedRangesSequence window) {
        this.window = window;
        // startIndex is clamped into 0..input.length(), so -3 becomes 0 and 50 on a 10-char input
        // becomes 10.
        currentStartIndex = Math.min(Math.max(window.startIndex, 0), window.input.length());
        nextSearchIndex = currentStartIndex;
    }

    private void calcNext() {
        if (nextSearchIndex < 0) {
            nextState = 0;
            nextItem = null;
            return;
        }
        CharSequence input = window.input;
        Pair match = null;
        // counter counts calls. With limit 2 on "a,b,c" split at commas, the first call finds the
        // comma at 1 and gives 0..0. The second call skips the search and gives 2..4, the rest of
        // the input.
        if (!(window.limit > 0 && ++counter >= window.limit) && nextSearchIndex <= input.length()) {
            match = (Pair) window.getNextMatch.invoke(input, nextSearchIndex);
        }
        if (match == null) {
            // No match is left: the range runs to the end of the input, possibly empty, and the
            // iterator is marked finished.
            nextItem = new IntRange(currentStartIndex, input.length() - 1);
            nextSearchIndex = -1;
        } else {
            int index = (Integer) match.getFirst();
            int length = (Integer) match.getSecond();
            nextItem = new IntRange(currentStartIndex, index - 1);
            currentStartIndex = index + length;
            // An empty match would be found again at the same index, so the search moves one char
            // past it while the next range still starts at index.
            nextSearchIndex = currentStartIndex + (length == 0 ? 1 : 0);
        }
        nextState = 1;
    }

    @Override
    public boolean hasNext() {
        if (nextState == -1) {
            calcNext();
        }
        return nextState == 1;
    }

    @Override
    public Object next() {
        if (nextState == -1) {
            calcNext();
        }
        if (nextState == 0) {
            throw new NoSuchElementException();
        }
        IntRange result = nextItem;
        nextItem = null;
        nextState = -1;
        return result;
    }
}

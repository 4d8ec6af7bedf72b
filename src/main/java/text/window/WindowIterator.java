package text.window;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.Pair;
import kotlin.ranges.IntRange;

/**
 * Walks the ranges between the matches that window.transform finds in window.input: from index
 * window.size, at most window.step ranges when step is positive, the last range running to the
 * end of the input.
 */
public final class WindowIterator implements Iterator {
    public final CharSequenceWindow window;
    // -1: next range not computed yet, 0: no more ranges, 1: nextItem holds the next range
    public int nextState = -1;
    public int currentStartIndex;
    public int nextSearchIndex;
    public IntRange nextItem;
    public int counter;

    public WindowIterator(CharSequenceWindow window) {
        this.window = window;
        currentStartIndex = Math.min(Math.max(window.size, 0), window.input.length());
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
        if (!(window.step > 0 && ++counter >= window.step) && nextSearchIndex <= input.length()) {
            match = (Pair) window.transform.invoke(input, nextSearchIndex);
        }
        if (match == null) {
            nextItem = new IntRange(currentStartIndex, input.length() - 1);
            nextSearchIndex = -1;
        } else {
            int index = (Integer) match.getFirst();
            int length = (Integer) match.getSecond();
            nextItem = new IntRange(currentStartIndex, index - 1);
            currentStartIndex = index + length;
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

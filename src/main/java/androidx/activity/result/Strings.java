/*
 * Static helpers whose results read the same as Java's + operator on their arguments, left to
 * right, with ints in decimal. fromEnd indexes a list counting back from its end.
 */
package androidx.activity.result;

import java.util.List;

/**
 * The app's string-building and list outlines that R8 merged into one class (no library holds
 * them): each joins its arguments in order, or reads a list from its end.
 */
public final class Strings {

    public static String concat(String text, int value) {
        return text + value;
    }

    public static String concat(String text, int value, String end) {
        return text + value + end;
    }

    public static StringBuilder builder(String text) {
        return new StringBuilder(text);
    }

    /**
     * These append to the caller's builder before converting it, so the builder keeps the added
     * text afterwards.
     */
    public static String appendToString(StringBuilder builder, int value, char end) {
        return builder.append(value).append(end).toString();
    }

    public static String appendToString(StringBuilder builder, int value, String end) {
        return builder.append(value).append(end).toString();
    }

    public static String appendToString(StringBuilder builder, String text, String end) {
        return builder.append(text).append(end).toString();
    }

    public static StringBuilder builder(String text, int value, String end) {
        return new StringBuilder(text).append(value).append(end);
    }

    public static StringBuilder builder(String text, int value, String middle, int second, String end) {
        return new StringBuilder(text).append(value).append(middle).append(second).append(end);
    }

    public static StringBuilder builder(String text, String end) {
        return new StringBuilder(text).append(end);
    }

    /** The element at {@code fromEnd} places from the end: 1 is the last. */
    public static Object fromEnd(List list, int fromEnd) {
        // For a list of size 5, fromEnd 1 reads index 4; fromEnd 0, or anything above 5, gives an
        // index outside the list and get throws.
        return list.get(list.size() - fromEnd);
    }
}

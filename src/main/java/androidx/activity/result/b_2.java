package androidx.activity.result;

import java.util.List;

/**
 * The app's string-building and list outlines that R8 merged under this name (no library holds
 * them): each joins its arguments in order, or reads a list from its end.
 */
public final class b_2 {

    public static String j(String text, int value) {
        return text + value;
    }

    public static String k(String text, int value, String end) {
        return text + value + end;
    }

    public static StringBuilder t(String text) {
        return new StringBuilder(text);
    }

    public static String q(StringBuilder builder, int value, char end) {
        return builder.append(value).append(end).toString();
    }

    public static String r(StringBuilder builder, int value, String end) {
        return builder.append(value).append(end).toString();
    }

    public static String s(StringBuilder builder, String text, String end) {
        return builder.append(text).append(end).toString();
    }

    public static StringBuilder u(String text, int value, String end) {
        return new StringBuilder(text).append(value).append(end);
    }

    public static StringBuilder v(String text, int value, String middle, int second, String end) {
        return new StringBuilder(text).append(value).append(middle).append(second).append(end);
    }

    public static StringBuilder w(String text, String end) {
        return new StringBuilder(text).append(end);
    }

    /** The element at {@code fromEnd} places from the end: 1 is the last. */
    public static Object h(List list, int fromEnd) {
        return list.get(list.size() - fromEnd);
    }
}

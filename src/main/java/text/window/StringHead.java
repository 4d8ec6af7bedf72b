/*
 * Returns the first count characters of a string, or the whole string when count exceeds its
 * length.
 */
package text.window;

import kotlin.jvm.internal.Intrinsics;

/**
 * 为字符串添加头功能
 *
 */
public abstract class StringHead {

    public static String takeFirst(int count, String text) {
        Intrinsics.checkNotNullParameter(text, "<this>");
        // Count 0 gives ""; count 5 on "abc" gives "abc"; a negative count throws
        // IllegalArgumentException whose message includes the count.
        if (count >= 0) {
            int length = text.length();
            String head = text.substring(0, count > length ? length : count);
            Intrinsics.checkNotNullExpressionValue(head, "this as java.lang.String\u2026ing(startIndex, endIndex)");
            return head;
        }
        String message = androidx.activity.result.Strings.concat("Requested character count ", count, " is less than zero.");
        throw new IllegalArgumentException(message.toString());
    }
}

/*
 * Holds eight integer predicates over a pair x, y, chosen by matches from an index, plus a lookup
 * from action codes to the display names used by ButtonActionData. Each predicate ignores its
 * index argument and tests only x and y with Java's remainder, whose sign follows the dividend.
 */
package app.event;

public abstract class FilterRules {
    /**
     * Indexes 1 to 7 pick a named rule. 0, 8 and every other value fall through to isMixedParity.
     */
    public static boolean matches(int index, int x, int y) {
        switch (index) {
            case 1:
                return isEvenSum(index, x, y);
            case 2:
                return isSecondEven(index, x, y);
            case 3:
                return isThirdMultipleOfThree(index, x, y);
            case 4:
                return isSumMultipleOfThree(index, x, y);
            case 5:
                return isHalfThirdEven(index, x, y);
            case 6:
                return isProductMultipleOfSix(index, x, y);
            case 7:
                return isProductModSixBelowThree(index, x, y);
            default:
                return isMixedParity(index, x, y);
        }
    }

    public static final boolean isEvenSum(int index, int x, int y) {
        boolean result = false;
        if ((x + y) % 2 == 0) {
            result = true;
        }
        return result;
    }

    public static final boolean isSecondEven(int index, int x, int y) {
        boolean result = false;
        if (x % 2 == 0) {
            result = true;
        }
        return result;
    }

    public static final boolean isThirdMultipleOfThree(int index, int x, int y) {
        boolean result = false;
        if (y % 3 == 0) {
            result = true;
        }
        return result;
    }

    public static final boolean isSumMultipleOfThree(int index, int x, int y) {
        boolean result = false;
        if ((x + y) % 3 == 0) {
            result = true;
        }
        return result;
    }

    public static final boolean isHalfThirdEven(int index, int x, int y) {
        boolean result = false;
        // Both divisions truncate first. x=5, y=7 gives 2 + 2 = 4, which is even, so the result is
        // true.
        if ((x / 2 + y / 3) % 2 == 0) {
            result = true;
        }
        return result;
    }

    public static final boolean isProductMultipleOfSix(int index, int x, int y) {
        boolean result = false;
        if ((x * y) % 6 == 0) {
            result = true;
        }
        return result;
    }

    public static final boolean isProductModSixBelowThree(int index, int x, int y) {
        boolean result = false;
        // A negative product gives a negative remainder that still counts as below 3: x=-1, y=1
        // gives -1, so the result is true. Large products wrap before the remainder is taken.
        if ((x * y) % 6 < 3) {
            result = true;
        }
        return result;
    }

    public static final boolean isMixedParity(int index, int x, int y) {
        boolean result = false;
        // For x=2, y=3, the product 6 leaves remainder 0, adding the sum 5 gives 5, which is odd,
        // so the result is false.
        if ((((x * y) % 3) + (x + y)) % 2 == 0) {
            result = true;
        }
        return result;
    }

    /**
     * Unlisted codes, including 0 and negatives, return the text null, not a null reference.
     */
    public static String actionName(int action) {
        switch (action) {
            case 1:
                return "UnKnow";
            case 2:
                return "Play";
            case 3:
                return "Pause";
            case 4:
                return "ScanNextTrack";
            case 5:
                return "ScanPreviousTrack";
            case 6:
                return "PlayPause";
            case 7:
                return "AcHome";
            case 8:
                return "AcBack";
            case 9:
                return "AcNavigationGuidance";
            case 10:
                return "TelephonyAccept";
            case 11:
                return "TelephonyDrop";
            case 12:
                return "ENTER";
            case 13:
                return "WHEEL";
            default:
                return "null";
        }
    }
}

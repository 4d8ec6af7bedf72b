/*
 * Groups int ids into three public static arrays of four, five and one entries, kept in the order
 * written.
 */
package app.resources;

public abstract class ResourceIds {
    public static final int[] firstIds = {
            2130904338,
            2130904339,
            2130904341,
            2130904344,
    };
    public static final int[] secondIds = {
            2130904340,
            2130904342,
            2130904345,
            2130904346,
            2130904347,
    };
    public static final int[] thirdIds = {
            2130904343,
    };
}

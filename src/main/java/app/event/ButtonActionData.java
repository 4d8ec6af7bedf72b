/*
 * Mutable holder for one button action and its start, length and range values. toString names the
 * action through FilterRules.actionName: action 2 prints as Play, and any code outside 1 to 13
 * prints the text null.
 */
package app.event;

public final class ButtonActionData {
    public int action;
    public int start;
    public int length;
    public int max;
    public int min;

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ButtonActionData{action=")
                .append(FilterRules.actionName(action))
                .append(", start=")
                .append(start)
                .append(", length=")
                .append(length)
                .append(", max=")
                .append(max)
                .append(", min=")
                .append(min);
        builder.append('}');
        return builder.toString();
    }
}

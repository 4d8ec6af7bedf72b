/*
 * Bus payload carrying one text message; readers take text directly and get no guard against null.
 */
package app.model;

/** Immutable wrapper around a String. */
public final class ServerMessageEvent {
    /**
     * May be null; the constructor stores the argument without checking it.
     */
    public final String text;

    public ServerMessageEvent(String text) {
        this.text = text;
    }
}

/*
 * One static instance, so every collector that stores it holds the same object; the private
 * constructor stops the class from being instantiated.
 */
package app.reactive;

/**
 * Holds the one TerminatedException that ErrorCollector stores once its terminal signal has been
 * delivered.
 */
public final class Terminal {
    public static final TerminatedException TERMINATED = new TerminatedException("No further exceptions");

    private Terminal() {
    }
}

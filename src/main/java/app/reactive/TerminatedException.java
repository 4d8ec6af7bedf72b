package app.reactive;

/**
 * Sentinel throwable stored in the error slot to indicate "terminal already delivered".
 * {@link #fillInStackTrace()} is overridden to return {@code this} and avoid stack creation.
 */
public final class TerminatedException extends Throwable {

    public TerminatedException(String message) {
        super(message);
    }

    @Override
    public final Throwable fillInStackTrace() {
        // Skipping the stack capture keeps the shared sentinel cheap to create.
        return this;
    }
}

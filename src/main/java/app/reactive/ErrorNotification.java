/*
 * Wraps a Throwable so it can travel as an ordinary value, comparable with other wrappers by the
 * wrapped error.
 */
package app.reactive;

import java.io.Serializable;
import java.util.Objects;

/**
 * Wraps a Throwable as a value. equals/hashCode/toString delegate to the underlying Throwable.
 */
public final class ErrorNotification implements Serializable {

    public final Throwable e;

    public ErrorNotification(Throwable error) {
        e = error;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof ErrorNotification) {
            ErrorNotification other = (ErrorNotification) obj;
            // Objects.equals treats two wrappers around null as equal and otherwise defers to the
            // Throwable's own equals.
            return Objects.equals(e, other.e);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Uses the wrapped error's hash directly, so hashing needs a non-null e.
        return e.hashCode();
    }

    @Override
    public final String toString() {
        return "NotificationLite.Error[" + e + ']';
    }
}

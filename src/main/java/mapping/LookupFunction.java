/*
 * A single-method lookup, usable as a lambda; callers must handle a null result.
 */
package mapping;

/**
 * Looks a value up for an entry; null when there is none.
 */
public interface LookupFunction {
    Object lookup(Object entry);
}

package app.reactive;

import java.util.ArrayList;

import callbacks.Mapper;

import callbacks.ValueSupplier;

/**
 * Singleton that returns a new empty ArrayList, both as a supplier and as a mapper.
 */
public enum EmptyListProvider implements ValueSupplier, Mapper {
    INSTANCE;

    @Override
    public final Object apply(Object obj) {
        // Returns a new list on every call, so callers never share one instance.
        return new ArrayList();
    }

    @Override
    public final Object get() {
        return new ArrayList();
    }
}

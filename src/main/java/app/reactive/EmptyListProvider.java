package app.reactive;

import java.util.ArrayList;

import io.reactivex.rxjava3.functions.Function;

import io.reactivex.rxjava3.functions.Supplier;

/**
 * Singleton that returns a new empty ArrayList, both as a supplier and as a mapper.
 */
public enum EmptyListProvider implements Supplier, Function {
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

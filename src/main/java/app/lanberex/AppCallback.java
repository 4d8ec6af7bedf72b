/*
 * Holds only kind and the application, both fixed at construction; nothing here reads them.
 */
package app.lanberex;

import com.alvanor.lanberex.MainApplication;

/**
 * The application's "is debug mode" check (R8 merged it with other lambdas; kind chose the
 * body, and every kind asks the application).
 */
public final class AppCallback {
    public final int kind;
    public final MainApplication application;

    public AppCallback(int kind, MainApplication application) {
        this.kind = kind;
        this.application = application;
    }
}

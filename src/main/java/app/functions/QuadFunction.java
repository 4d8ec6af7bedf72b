/*
 * Defines a four-argument callable type extending Kotlin's Function interface.
 */
package app.functions;

import kotlin.Function;

public interface QuadFunction extends Function
{
    /**
     * Arguments and result are plain Objects, so callers must cast.
     */
    Object invoke(Object p1, Object p2, Object p3, Object p4);
}

package app.functions;

import kotlin.Function;

/**
 * Four-argument callback whose arguments and result are all untyped Objects.
 */
public interface QuadFunction extends Function
{
    Object invoke(Object obj, Object obj1, Object obj2, Object obj3);
}

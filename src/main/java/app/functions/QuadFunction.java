package app.functions;

import o4.BaseFunction;

/**
 * Four-argument callback whose arguments and result are all untyped Objects.
 */
public interface QuadFunction extends BaseFunction
{
    Object invoke(Object obj, Object obj1, Object obj2, Object obj3);
}

package tinkregistry;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Tink's PrimitiveRegistry (its maps are private), for the dead registry-builder role
 * of app.core2.DispatchHolder: the primitive constructors and the primitive wrappers.
 */
public final class PrimitiveRegistry {
    public final Map primitiveConstructorMap = new HashMap();
    public final Map primitiveWrapperMap = new HashMap();
}

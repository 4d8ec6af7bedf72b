/*
 * Checks that PropertyInfo resolves a field declared as type variable T on Box against the
 * subclass UnitBox, which binds T to TimeUnit. The raw class should come out as that enum, and the
 * property should be flagged as one.
 */
package model.reflect;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A JSON property whose type is a type variable that a subclass binds. */
public class PropertyInfoTest {
    public static class Box<T> {
        public T value;
    }

    public static class UnitBox extends Box<TimeUnit> {
    }

    @Test
    public void aTypeVariableBoundToAnEnumIsAnEnum() throws Exception {
        PropertyInfo info = new PropertyInfo("value", null, Box.class.getField("value"), UnitBox.class, UnitBox.class, 0, 0, null, null);
        assertEquals(TimeUnit.class, info.rawClass);
        assertTrue(info.isEnum);
    }
}

package binding;

import com.alibaba.fastjson.JSONException;

import com.alibaba.fastjson.parser.DefaultJSONParser;

import model.reflect.PropertyInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Base for binding one bean property. For an enum-typed property it also keeps a lookup from name
 * hashes to constants.
 */
public abstract class BeanAdapter {
    public final Class beanClass;
    public final PropertyInfo property;

    /**
     * Sorted ascending so findEnum can binary-search it. Null when there is no property or it is
     * not an enum.
     */
    public long[] hashes;

    /**
     * enumValues[i] is the constant whose name hashes to hashes[i].
     */
    public Enum[] enumValues;

    public BeanAdapter(Class beanClass, PropertyInfo property) {
        this.beanClass = beanClass;
        this.property = property;
        // With no property there is no enum table, so findEnum always returns null.
        if (property == null) {
            return;
        }

        Class valueClass = property.rawClass;
        if (valueClass.isEnum()) {
            Enum[] values = (Enum[]) valueClass.getEnumConstants();
            long[] values_hashes = new long[values.length];
            // values_hashes keeps declaration order, and hashes is the copy that gets sorted. Both
            // are needed to pair each sorted hash back with its constant.
            hashes = new long[values.length];
            {
                for (int i = 0; i < values.length; ++i) {
                    String name = values[i].name();
                    // 64-bit FNV-1a hash of the constant name
                    long hash = 0xcbf29ce484222325L;
                    for (int j = 0; j < name.length(); ++j) {
                        char ch = name.charAt(j);
                        hash ^= ch;
                        hash *= 0x100000001b3L;
                    }
                    values_hashes[i] = hash;
                    hashes[i] = hash;
                }

                // Order the constants by their sorted hashes so they can be found by binary search
                Arrays.sort(hashes);
                this.enumValues = new Enum[values.length];
                // If two names share a hash, both sorted slots get the first matching constant in
                // declaration order, because of the break.
                for (int i = 0; i < hashes.length; ++i) {
                    for (int j = 0; j < values_hashes.length; ++j) {
                        if (hashes[i] == values_hashes[j]) {
                            this.enumValues[i] = values[j];
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * The symbol must be a 64-bit FNV-1a hash over the name's chars, computed as in the
     * constructor. Returns null when there is no table or no constant matches.
     */
    public final Enum findEnum(long symbol) {
        if (enumValues == null) {
            return null;
        }

        int index = Arrays.binarySearch(hashes, symbol);
        if (index < 0) {
            return null;
        }

        return enumValues[index];
    }

    public abstract void read(DefaultJSONParser parser, Object object, Type type, HashMap context);

    /**
     * These primitive setters write property.field directly and let IllegalAccessException
     * propagate. setValue instead wraps failures. Note that the int variant takes the value first.
     */
    public final void setIntValue(int intValue, Object object) throws IllegalAccessException {
        this.property.field.setInt(object, intValue);
    }

    public final void setDoubleValue(Object object, double doubleValue) throws IllegalAccessException {
        this.property.field.setDouble(object, doubleValue);
    }

    public final void setFloatValue(Object object, float floatValue) throws IllegalAccessException {
        this.property.field.setFloat(object, floatValue);
    }

    public final void setLongValue(Object object, long longValue) throws IllegalAccessException {
        this.property.field.setLong(object, longValue);
    }

    /**
     * Writes through the field when there is one, otherwise through the accessor. Every failure,
     * including a wrong-typed value, becomes a JSONException naming the property.
     */
    public void setValue(Object object, Object value) {
        PropertyInfo property = this.property;
        // A null cannot be stored in a primitive, so the old value is kept.
        if (value == null && property.rawClass.isPrimitive()) {
            return;
        }

        Field field = property.field;
        Method method = property.accessor;
        try {
            if (property.hasField) {
                if (property.isFinal) {
                    // A final map or collection is filled in place instead of being replaced
                    if (Map.class.isAssignableFrom(property.rawClass)) {
                        Map oldValue = (Map) field.get(object);
                        // If the final field holds no map yet, the incoming value is dropped.
                        if (oldValue != null) {
                            oldValue.putAll((Map) value);
                        }
                    } else {
                        // Any final non-Map property is assumed to be a Collection.
                        Collection oldValue = (Collection) (field.get(object));
                        if (oldValue != null) {
                            oldValue.addAll((Collection) value);
                        }
                    }
                } else {
                    field.set(object, value);
                }
            } else {
                // Without a field, the accessor is called with no arguments as a getter for final
                // properties, or with the value as a setter otherwise.
                if (property.isFinal) {
                    if (Map.class.isAssignableFrom(property.rawClass)) {
                        Map oldValue = (Map) method.invoke(object);
                        if (oldValue != null) {
                            oldValue.putAll((Map) value);
                        }
                    } else {
                        Collection oldValue = (Collection) method.invoke(object);
                        if (oldValue != null) {
                            oldValue.addAll((Collection) value);
                        }
                    }
                } else {
                    method.invoke(object, value);
                }
            }
        } catch (Exception error) {
            throw new JSONException("set property error, " + property.name, error);
        }
    }
}

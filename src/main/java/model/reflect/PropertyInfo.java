/*
 * Builds the description of one bean property for JSON binding, either from a given class and type
 * or from a field and/or accessor with their JSONField annotations. The second constructor takes
 * the property's class and generic type from a setter's parameter, a getter's return type or the
 * field. It then replaces type variables with concrete arguments, first by walking the generic
 * superclass chain from the bound class with getArgument, otherwise through resolve against the
 * target type. Each instance also carries a 64-bit name hash, flags and an order, and compare
 * sorts by order, then by name.
 */
package model.reflect;

import com.alibaba.fastjson.JSONAware;

import com.alibaba.fastjson.annotation.JSONField;

import com.alibaba.fastjson.util.TypeUtils;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

public final class PropertyInfo implements Comparable {
    public final Field field;
    public final Method accessor;
    public final String name;
    public final long nameHash;
    public final String[] alternateNames;
    public final String format;
    public final Class declaringClass, rawClass;
    public final Type valueType;
    public final boolean hasField, isFinal, isTransient, isEnum;
    public int order = 0;
    public final int position;

    public PropertyInfo(String name, Class declaringClass, Class rawClass, Type valueType, Field field, int order, int position) {
        // Negative orders are clamped to 0 before being stored.
        order = order < 0 ? 0 : order;
        this.name = name;
        this.declaringClass = declaringClass;
        this.rawClass = rawClass;
        this.valueType = valueType;
        this.accessor = null;
        this.field = field;
        this.order = order;
        this.position = position;
        // An enum class that is also assignable to JSONAware is not flagged as an enum.
        this.isEnum = rawClass.isEnum() && !JSONAware.class.isAssignableFrom(rawClass);

        // Without a field both flags are false; with one, hasField is true here whatever the
        // modifiers.
        if (field != null) {
            int modifiers = field.getModifiers();
            hasField = true;
            isTransient = Modifier.isTransient(modifiers);
        } else {
            hasField = false;
            isTransient = false;
        }
        isFinal = false;

        // FNV-1a 64-bit hash of the name
        long hash = 0xcbf29ce484222325L;
        // Each char is folded in as one 16-bit unit rather than as encoded bytes, so both
        // constructors give the same hash for the same name.
        for (int i = 0; i < name.length(); ++i) {
            hash ^= name.charAt(i);
            hash *= 0x100000001b3L;
        }
        nameHash = hash;
        this.format = null;
        // No annotation is read here, so this constructor never sets a format or alternate names.
        this.alternateNames = new String[0];
    }

    public PropertyInfo(String name, Method accessor, Field field, Class object, Type type, int order, int position, JSONField accessorAnnotation, JSONField fieldAnnotation) {
        order = order < 0 ? 0 : order;

        this.name = name;
        this.accessor = accessor;
        this.field = field;
        this.order = order;
        this.position = position;

        // An annotation on the field takes precedence over one on the accessor.
        JSONField annotation = fieldAnnotation != null ? fieldAnnotation : accessorAnnotation;
        String format = null;
        if (annotation != null) {
            format = annotation.format();
            // A blank format, such as one made only of spaces, is stored as null.
            if (format.trim().length() == 0)
                format = null;
            this.alternateNames = annotation.alternateNames();
        } else
            this.alternateNames = new String[0];
        this.format = format;

        if (field != null) {
            int modifiers = field.getModifiers();
            // hasField is true when there is no accessor, or when the field is public and the
            // accessor returns exactly the field's type; a setter returns void, so a setter
            // together with a field gives false.
            hasField = accessor == null || (modifiers & Modifier.PUBLIC) != 0 && accessor.getReturnType() == field.getType();
            isTransient = (modifiers & Modifier.TRANSIENT) != 0;
        } else {
            hasField = false;
            isTransient = false;
        }

        // FNV-1a 64-bit hash of the name
        long hash = 0xcbf29ce484222325L;
        for (int i = 0; i < name.length(); ++i) {
            hash ^= name.charAt(i);
            hash *= 0x100000001b3L;
        }
        nameHash = hash;

        Class propertyClass;
        Type propertyType;
        if (accessor != null) {
            Class[] paramTypes = accessor.getParameterTypes();
            // A one-parameter accessor is taken as a setter, and its parameter gives the property
            // class; Class, String and primitives skip the generic lookup.
            if (paramTypes.length == 1) {
                propertyClass = paramTypes[0];
                boolean directClass = propertyClass == Class.class
                        || propertyClass == String.class
                        || propertyClass.isPrimitive();
                propertyType = directClass ? propertyClass : accessor.getGenericParameterTypes()[0];
                isFinal = false;
            } else {
                // Any other accessor is taken as a getter: its return type is used and the
                // property is marked final.
                propertyClass = accessor.getReturnType();
                propertyType = propertyClass == Class.class ? propertyClass : accessor.getGenericReturnType();
                isFinal = true;
            }
            declaringClass = accessor.getDeclaringClass();
        } else {
            // Field-only property: primitives, String and enums keep their raw class, and isFinal
            // follows the field's final modifier.
            propertyClass = field.getType();
            boolean directClass = propertyClass.isPrimitive()
                    || propertyClass == String.class
                    || propertyClass.isEnum();
            propertyType = directClass ? propertyClass : field.getGenericType();
            declaringClass = field.getDeclaringClass();
            isFinal = Modifier.isFinal(field.getModifiers());
        }

        // Handles a member typed by a type variable of declaringClass, which erases to Object. The
        // walk goes from object up to declaringClass. At each level, the generic superclass's
        // arguments go through PropertyInfo.getArgument together with the current typeArgs, then replace them. The
        // variable's index among declaringClass's parameters then selects the argument.
        if (object != null && propertyClass == Object.class && propertyType instanceof TypeVariable) {
            TypeVariable typeVar = (TypeVariable) propertyType;
            // Example: B extends A<String>, A<T> declares a field of type T, and object and type
            // are both B. typeArgs starts null; at B, the superclass A<String> gives [String],
            // getArgument does nothing with null arguments, and typeArgs becomes [String]. The
            // loop stops at A, T is A's parameter 0, so the value type is String.
            Type typeArgs[] = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : null;
            Class superclass = object;
            // Ends at declaringClass, at Object, or at null, for example when object is not a
            // subclass of declaringClass.
            while (superclass != null && superclass != Object.class && superclass != declaringClass) {
                Type superType = superclass.getGenericSuperclass();
                if (superType instanceof ParameterizedType) {
                    Type[] newTypeArgs = ((ParameterizedType) superType).getActualTypeArguments();
                    // Rewrites newTypeArgs in place; for example, with C<X> extends A<List<X>> and
                    // current arguments [Integer], [List<X>] becomes [List<Integer>].
                    getArgument(newTypeArgs, superclass.getTypeParameters(), typeArgs);
                    // Replaced even when nothing changed, so typeArgs always matches the generic
                    // superclass just visited.
                    typeArgs = newTypeArgs;
                }
                superclass = superclass.getSuperclass();
            }
            Type classType = null;
            if (typeArgs != null) {
                TypeVariable[] typeParameters = declaringClass.getTypeParameters();
                for (int i = 0; i < typeParameters.length; i++) {
                    if (typeVar.equals(typeParameters[i])) {
                        classType = typeArgs[i];
                        break;
                    }
                }
            }
            // When no argument is found, the code falls through to resolve below.
            if (classType != null) {
                this.valueType = classType;
                this.rawClass = TypeUtils.getClass(classType);
                this.isEnum = rawClass.isEnum() && !JSONAware.class.isAssignableFrom(rawClass);
                return;
            }
        }

        // Concrete classes need no resolution; resolve returns the same instance when nothing
        // matched, which the identity check relies on.
        if (!(propertyType instanceof Class)) {
            Type resolved = resolve(object, type != null ? type : object, propertyType);
            if (resolved != propertyType) {
                propertyType = resolved;
                // propertyClass follows the resolved type only when it became a parameterized type
                // or a class; otherwise the erased class from above stays.
                if (propertyType instanceof ParameterizedType)
                    propertyClass = TypeUtils.getClass(propertyType);
                else if (propertyType instanceof Class)
                    propertyClass = TypeUtils.getClass(propertyType);
            }
        }

        this.valueType = propertyType;
        this.rawClass = propertyClass;
        // Same enum rule as the first constructor, with array classes excluded explicitly.
        this.isEnum = !propertyClass.isArray()
                && propertyClass.isEnum()
                && !JSONAware.class.isAssignableFrom(propertyClass);
    }

    /**
     * Returns type unchanged when clazz or target is null, when TypeUtils.isGenericParamType(target) is false, or when no
     * type variable matches.
     */
    public static Type resolve(Class clazz, Type target, Type type) {
        if (clazz == null || target == null)
            return type;
        // A generic array is resolved through its component; if that changed, the result is a
        // plain array class of the erased component, e.g. T[] with T bound to String gives
        // String[].class, dropping any arguments of the component.
        if (type instanceof GenericArrayType) {
            Type componentType = ((GenericArrayType) type).getGenericComponentType();
            Type newComponentType = resolve(clazz, target, componentType);
            if (componentType != newComponentType)
                return Array.newInstance(TypeUtils.getClass(newComponentType), 0).getClass();
            return type;
        }
        if (!TypeUtils.isGenericParamType(target))
            return type;

        if (type instanceof TypeVariable) {
            // A bare type variable is matched by name against the type parameters of the
            // supertype's class and replaced by the argument at the same index, e.g. Box<Integer>
            // with Box<T> maps T to Integer.
            ParameterizedType supertype = (ParameterizedType) TypeUtils.getGenericParamType(target);
            Class targetClass = TypeUtils.getClass(supertype);
            TypeVariable typeVar = (TypeVariable) type;

            for (int i = 0; i < targetClass.getTypeParameters().length; i++) {
                if (targetClass.getTypeParameters()[i].getName().equals(typeVar.getName()))
                    return supertype.getActualTypeArguments()[i];
            }
        }

        if (type instanceof ParameterizedType) {
            ParameterizedType parameterType = (ParameterizedType) type;
            Type[] innerTypes = parameterType.getActualTypeArguments();
            boolean modified = false;

            ParameterizedType targetType = null;
            TypeVariable[] typeParams = null;
            // Parameter names come from clazz itself when target is parameterized, otherwise from
            // clazz's superclass paired with its generic superclass's arguments; with neither, the
            // loop below does not run.
            if (target instanceof ParameterizedType) {
                targetType = (ParameterizedType) target;
                typeParams = clazz.getTypeParameters();
            } else if (clazz.getGenericSuperclass() instanceof ParameterizedType) {
                targetType = (ParameterizedType) clazz.getGenericSuperclass();
                typeParams = clazz.getSuperclass().getTypeParameters();
            }

            Type[] actualTypeArguments = null;
            for (int i = 0; i < innerTypes.length && targetType != null; i++) {
                Type innerType = innerTypes[i];
                // Only direct arguments that are type variables are replaced, matched by name; for
                // example, List<T> with clazz Box<T> and target Box<String> becomes List<String>.
                if (innerType instanceof TypeVariable) {
                    TypeVariable typeVariable = (TypeVariable) innerType;
                    for (int j = 0; j < typeParams.length; j++) {
                        if (typeParams[j].getName().equals(typeVariable.getName())) {
                            // Fetched once, on the first match.
                            if (actualTypeArguments == null)
                                actualTypeArguments = targetType.getActualTypeArguments();
                            // Writes into the array that getActualTypeArguments returned for the
                            // member's type.
                            innerTypes[i] = actualTypeArguments[j];
                            modified = true;
                        }
                    }
                }
            }

            if (modified) {
                // A new instance is returned so the caller's identity check sees a change.
                return new ParameterizedTypeImpl(parameterType.getOwnerType(), parameterType.getRawType(), innerTypes);
            }
        }

        return type;
    }

    // Puts the argument of each type variable of typeVariables found in typeArgs (also inside
    // parameterized arguments) in its place; tells whether anything changed.
    private static boolean getArgument(Type[] typeArgs, TypeVariable[] typeVariables, Type[] arguments) {
        // Without arguments or without variables to bind, nothing can change.
        if (arguments == null || typeVariables.length == 0)
            return false;
        boolean changed = false;
        for (int i = 0; i < typeArgs.length; i++) {
            if (typeArgs[i] instanceof ParameterizedType) {
                ParameterizedType parameterized = (ParameterizedType) typeArgs[i];
                Type[] innerArgs = parameterized.getActualTypeArguments();
                // innerArgs was rewritten in place, so a new wrapper carries it and the outer slot
                // points to that wrapper.
                if (getArgument(innerArgs, typeVariables, arguments)) {
                    typeArgs[i] = new ParameterizedTypeImpl(parameterized.getOwnerType(), parameterized.getRawType(), innerArgs);
                    changed = true;
                }
            } else if (typeArgs[i] instanceof TypeVariable) {
                for (int j = 0; j < typeVariables.length; j++) {
                    // arguments[j] is taken as the binding of typeVariables[j], so both arrays
                    // must follow the same parameter order.
                    if (typeArgs[i].equals(typeVariables[j])) {
                        typeArgs[i] = arguments[j];
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Lower order comes first, and equal orders fall back to String order of the names; for
     * example, order 0 "b" precedes order 1 "a".
     */
    public int compare(PropertyInfo other) {
        if (order < other.order)
            return -1;
        if (order > other.order)
            return 1;
        return name.compareTo(other.name);
    }

    @Override
    public int compareTo(Object object) {
        // An argument of any other type makes the cast throw ClassCastException.
        return compare((PropertyInfo) object);
    }

    @Override
    public String toString() {
        return name;
    }
}

/*
 * Value implementation of ParameterizedType holding an owner, a raw type and type arguments, which
 * PropertyInfo builds when it puts resolved arguments into a generic type. equals and hashCode
 * both use all three parts, treating null parts alike, so two instances with equal parts behave as
 * the same map key.
 */
package model.reflect;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;

public final class ParameterizedTypeImpl implements ParameterizedType {
    public final Type[] typeArguments;
    public final Type ownerType;
    public final Type rawType;

    public ParameterizedTypeImpl(Type ownerType, Type rawType, Type[] typeArguments) {
        this.typeArguments = typeArguments;
        this.ownerType = ownerType;
        this.rawType = rawType;
    }

    public boolean equals(Object obj) {
        boolean result = true;
        if (this == obj) {
            return true;
        }
        // Requires an exact class match, so a ParameterizedType of any other class with the same
        // parts is never equal to this one.
        if (obj == null || ParameterizedTypeImpl.class != obj.getClass()) {
            return false;
        }
        ParameterizedTypeImpl parameterizedTypeImpl = (ParameterizedTypeImpl) obj;
        if (!Arrays.equals(this.typeArguments, parameterizedTypeImpl.typeArguments)) {
            return false;
        }
        Type ownerType = this.ownerType;
        if (ownerType != null) {
            if (!ownerType.equals(parameterizedTypeImpl.ownerType)) {
                return false;
            }
        } else if (parameterizedTypeImpl.ownerType != null) {
            return false;
        }
        Type type = this.rawType;
        if (type != null) {
            result = type.equals(parameterizedTypeImpl.rawType);
        } else if (parameterizedTypeImpl.rawType != null) {
            result = false;
        }
        return result;
    }

    @Override
    public Type[] getActualTypeArguments() {
        // Returns the stored array itself, not a copy.
        return this.typeArguments;
    }

    @Override
    public Type getOwnerType() {
        return this.ownerType;
    }

    @Override
    public Type getRawType() {
        return this.rawType;
    }

    public int hashCode() {
        Type[] actualTypeArguments = this.typeArguments;
        // Example with owner null: the result is 961 * argumentsHash + rawHash; each null part
        // counts as 0, in line with the null handling in equals.
        int result = 31 * (actualTypeArguments != null ? Arrays.hashCode(actualTypeArguments) : 0);
        Type ownerType = this.ownerType;
        int hashCode = result + (ownerType != null ? ownerType.hashCode() : 0);
        Type rawType = this.rawType;
        return (31 * hashCode) + (rawType != null ? rawType.hashCode() : 0);
    }
}

package com.bravara.cloud.kit.reflection;

import java.lang.reflect.Field;
import java.util.Objects;

import org.springframework.core.ResolvableType;
import org.springframework.util.ReflectionUtils;

/**
 * 反射工具类: field access of any visibility, searching superclasses too.
 */
public class ReflectionKit {
    /**
     * The first type argument of the superclass, e.g. UserService extends BaseService&lt;User, String&gt;
     * gives User.
     */
    public static <T> Class<T> getClassGenricType(Class<?> clazz) {
        return getClassGenricType(clazz, 0);
    }

    /**
     * The type argument at index of the superclass; Object when the superclass declares none there.
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> getClassGenricType(Class<?> clazz, int index) {
        return (Class<T>) ResolvableType.forClass(clazz).getSuperType().getGeneric(index).resolve(Object.class);
    }

    /**
     * The value of the named field, or null when the object has no such field.
     */
    public static Object getFieldValue(Object object, String fieldName) {
        Field field = ReflectionUtils.findField(object.getClass(), fieldName);
        if (Objects.isNull(field)) return null;
        ReflectionUtils.makeAccessible(field);
        return ReflectionUtils.getField(field, object);
    }

    /**
     * Sets the named field; a name the object lacks throws IllegalArgumentException.
     */
    public static void setFieldValue(Object object, String fieldName, Object value) {
        Field field = ReflectionUtils.findField(object.getClass(), fieldName);
        if (Objects.isNull(field)) {
            throw new IllegalArgumentException("Could not find field [" + fieldName + "] on " + object.getClass());
        }
        ReflectionUtils.makeAccessible(field);
        ReflectionUtils.setField(field, object, value);
    }
}

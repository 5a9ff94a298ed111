/*
 * Deep-copies a bean by creating a fresh instance and copying its properties through a cglib
 * BeanCopier cached per class. Each property value goes through the recursive converter: values
 * that implement Cloneable clone themselves, arrays other than byte[] are copied element by
 * element, and every other value is shared with the copy.
 */
package com.bravara.cloud.domain;

import java.lang.reflect.Array;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.cglib.beans.BeanCopier;

public class CloneableBase<T> implements Cloneable<T> {
    /**
     * One copier per concrete class, built on first clone and reused afterwards.
     */
    private static ConcurrentMap<Class<?>, BeanCopier> beanCopiers = new ConcurrentHashMap<>();

    private static Object clone(Object bean) {
        if (Objects.isNull(bean)) {
            return null;
        }

        if (bean instanceof Cloneable) {
            return ((Cloneable<?>) bean).clone();
        }

        // Byte arrays and plain objects fall to the else branch and are shared, so a String[] gets
        // a new array holding the same strings while a byte[] is the same array.
        if (bean.getClass().isArray() && !bean.getClass().getComponentType().equals(byte.class)) {
            int length = Array.getLength(bean);
            Object clone = Array.newInstance(bean.getClass().getComponentType(), length);

            for (int i = 0; i < length; ++i) {
                Array.set(clone, i, clone(Array.get(bean, i)));
            }

            return clone;
        } else {
            return bean;
        }
    }

    private static BeanCopier createCopier(Class<?> clz) {
        if (beanCopiers.containsKey(clz)) {
            return beanCopiers.get(clz);
        }

        // If two threads race, putIfAbsent keeps the first copier and both return that stored one.
        beanCopiers.putIfAbsent(clz, BeanCopier.create(clz, clz, true));
        return beanCopiers.get(clz);
    }

    @SuppressWarnings("unchecked")
    @Override
    public T clone() {
        try {
            // Needs an accessible no-arg constructor; a failure is rethrown as an unchecked
            // RuntimeException.
            Object clone = this.getClass().newInstance();
            BeanCopier copier = createCopier(this.getClass());
            copier.copy(this, clone, (pojo, fieldType, fieldName) -> clone(pojo));
            return (T) clone;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}

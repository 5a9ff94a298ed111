/*
 * Deep-copies beans. clone() creates a new instance of the runtime class and copies every property
 * with a cached cglib BeanCopier. Each value passes through a converter that recurses into
 * ICloneable values and arrays.
 */
package com.bravara.cloud.domain;

import java.lang.reflect.Array;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.cglib.beans.BeanCopier;

/**
 * 实体基类 : 深拷贝 Cloneable
 * <p>
 * 用spring cglib BeanCopier拷贝属性, 属性值为ICloneable对象或数组(byte[]除外)时逐层深拷贝, 其余按引用拷贝.
 */
public class CloneableBase implements ICloneable {
    /**
     * One copier per runtime class, shared by all threads; nothing ever removes an entry.
     */
    private static ConcurrentMap<Class<?>, BeanCopier> beanCopiers = new ConcurrentHashMap<>();

    private static Object clone(Object bean) {
        if (bean == null) {
            return null;
        }
        if (bean instanceof ICloneable) {
            return ((ICloneable) bean).clone();
        }
        // A byte[] is returned as the same reference. Other arrays get a new array of the same
        // component type, e.g. an int[][] gets new inner int[] copies while a String[] keeps the
        // same strings.
        if (bean.getClass().isArray() && !bean.getClass().getComponentType().equals(byte.class)) {
            int length = Array.getLength(bean);
            Object clone = Array.newInstance(bean.getClass().getComponentType(), length);
            for (int i = 0; i < length; i++) {
                Array.set(clone, i, clone(Array.get(bean, i)));
            }
            return clone;
        }
        return bean;
    }

    private static BeanCopier createCopier(Class<?> clz) {
        if (beanCopiers.containsKey(clz)) {
            return beanCopiers.get(clz);
        }
        // Two threads may each build a copier, but putIfAbsent keeps the first, and both then
        // return that stored one.
        beanCopiers.putIfAbsent(clz, BeanCopier.create(clz, clz, true));
        return beanCopiers.get(clz);
    }

    @Override
    public Object clone() {
        try {
            // Requires an accessible no-arg constructor; a failure surfaces as a RuntimeException.
            Object clone = this.getClass().newInstance();
            BeanCopier copier = createCopier(this.getClass());
            copier.copy(this, clone, (pojo, fieldType, fieldName) -> clone(pojo));
            return clone;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

}

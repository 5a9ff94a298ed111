/*
 * Copies bean properties between objects by matching property names, using Spring's property
 * descriptors. The convert methods build the target through its no-arg constructor and then call
 * copyProperties. If the target cannot be created, they log the error and return null instead of
 * throwing. The collection form runs each element through the single-object form. copyProperties
 * walks the target's writable properties and reads the same-named readable property from the
 * source. It writes only non-null values. getNullPropertys reports which properties currently read
 * as null.
 */
package com.bravara.cloud.kit.reflection;

import java.beans.FeatureDescriptor;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.BeansException;
import org.springframework.beans.FatalBeanException;

/**
 * 对象转换
 */
public abstract class BeanConvertKit extends BeanUtils {
    private static final Logger log = LoggerFactory.getLogger(BeanConvertKit.class);

    /**
     * 创建目标类型的实例，copy属性,实例化失败不抛出异常
     *
     * @param source           源对象
     * @param targetClass      目标类
     * @param ignoreProperties 不拷贝的属性
     */
    public static <T> T convert(Object source, Class<T> targetClass, String... ignoreProperties) {
        // A null source gives null, not an empty target instance.
        if (Objects.isNull(source)) return null;
        try {
            // This needs a no-arg constructor the caller can access. Exceptions thrown inside the
            // constructor body are not caught by the two handlers below.
            T target = targetClass.newInstance();
            copyProperties(source, target, ignoreProperties);
            return target;
        } catch (InstantiationException e) {
            log.error("Can't create Instance of Class:" + targetClass, e);
        } catch (IllegalAccessException e) {
            log.error("Can't access construct method of Class:" + targetClass, e);
        }
        // Reached only after one of the two handlers has logged the failure.
        return null;
    }

    /**
     * 创建目标类型的实例，copy list集合属性,实例化失败不抛出异常
     *
     * @param sources          源对象
     * @param targetClass      目标类
     * @param ignoreProperties 不拷贝的属性
     */
    public static <T> List<T> convert(Collection<?> sources, Class<T> targetClass, String... ignoreProperties) {
        if (Objects.isNull(sources)) return null;
        // The result has one entry per source element. A null element or a failed instantiation
        // becomes a null entry rather than being dropped.
        return sources.stream()
                .map(e -> convert((Object) e, targetClass, ignoreProperties))
                .collect(Collectors.toList());
    }

    /**
     * 赋值属性
     *
     * @param source 源对象
     * @param target 目标对象
     */
    public static void copyProperties(Object source, Object target) throws BeansException {
        copyProperties(source, target, "");
    }

    /**
     * 赋值属性,忽略不拷贝属性
     *
     * @param source           源对象
     * @param target           目标对象
     * @param ignoreProperties 不拷贝的属性
     */
    public static void copyProperties(Object source, Object target, String... ignoreProperties) throws BeansException {
        // Only target properties with a setter are considered, and ignored names must match
        // property names exactly.
        Stream.of(getPropertyDescriptors(target.getClass()))
                .filter(targetPd -> Objects.nonNull(targetPd.getWriteMethod()))
                .filter(targetPd -> !Arrays.asList(ignoreProperties).contains(targetPd.getName()))
                .forEach(targetPd -> {
                    // The match is by name alone, with no type check. A type mismatch surfaces
                    // when the setter is invoked and is wrapped as FatalBeanException.
                    PropertyDescriptor sourcePd = getPropertyDescriptor(source.getClass(), targetPd.getName());
                    if (Objects.nonNull(sourcePd) && Objects.nonNull(sourcePd.getReadMethod())) {
                        try {
                            Method readMethod = sourcePd.getReadMethod();
                            // A public getter declared in a non-public class cannot be invoked
                            // reflectively until it is made accessible.
                            if (!Modifier.isPublic(readMethod.getDeclaringClass().getModifiers())) {
                                readMethod.setAccessible(true);
                            }
                            Object value = readMethod.invoke(source);
                            // Null source values are skipped, so a copy never clears a value
                            // already set on the target.
                            if (Objects.nonNull(value)) {
                                Method writeMethod = targetPd.getWriteMethod();
                                if (!Modifier.isPublic(writeMethod.getDeclaringClass().getModifiers())) {
                                    writeMethod.setAccessible(true);
                                }
                                writeMethod.invoke(target, value);
                            }
                        } catch (Exception e) {
                            // Any failure, including one thrown by a getter or setter, stops the
                            // copy. Properties written before the failure keep their new values.
                            throw new FatalBeanException("Could not copy properties from source to target", e);
                        }
                    }
                });
    }

    /**
     * 获取为空的属性名称数组
     *
     * @param source 源对象
     * @return 空属性名称集合
     */
    public static String[] getNullPropertys(Object source) {
        final BeanWrapper src = new BeanWrapperImpl(source);
        // Each value is read through the wrapper's getter call, and every property whose value is
        // null is returned by name.
        return Stream.of(src.getPropertyDescriptors())
                .filter(pd -> Objects.isNull(src.getPropertyValue(pd.getName())))
                .map(FeatureDescriptor::getName)
                .distinct()
                .toArray(String[]::new);
    }
}

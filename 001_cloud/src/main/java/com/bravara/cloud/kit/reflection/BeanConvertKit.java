/*
 * Copies bean properties between objects by reflection. It either fills a new instance of a given
 * class, or fills a target the caller already has. The copy is driven by the target's writable
 * properties. Each one is matched by name to a readable property on the source. Null source values
 * are skipped, so they never overwrite what the target already holds. The convert methods log
 * instantiation failures and yield null, while copy failures propagate as FatalBeanException.
 */
package com.bravara.cloud.kit.reflection;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.FatalBeanException;

/**
 * extends BeanUtils
 * BeanUtils注意事项：
 * 1.只能在父类和子类都有的属性值且在同一数据类型的基础上进行转换，对于没有的属性或是不同数据类型的属性是不支持的。
 * 2.该类提供的复制都是浅复制，如果是引用地址，修改后是会影响原值的。
 */
public abstract class BeanConvertKit extends BeanUtils {
    private final static Logger log = LoggerFactory.getLogger(BeanConvertKit.class);

    /**
     * 通过Class创建新的对象进行转换
     *
     * @param source      源对象
     * @param targetClass 目的对象的Class
     * @return 结果对象
     */
    public static Object convert(Object source, Class<?> targetClass) {
        // A null source returns null without creating an instance.
        if (source == null) return null;
        try {
            // This needs an accessible no-argument constructor. If that fails, the error is logged
            // and the method returns null instead of throwing.
            Object target = targetClass.newInstance();
            // This unqualified call resolves to this class's copyProperties, not the inherited
            // one, so null source values leave the new instance's defaults in place.
            copyProperties(source, target);
            return target;
        } catch (InstantiationException e) {
            log.error("Can't create Instance of Class:" + targetClass, e);
        } catch (IllegalAccessException e) {
            log.error("Can't access construct method of Class:" + targetClass, e);
        }
        return null;
    }

    /**
     * 通过Class创建新的对象进行转换
     *
     * @param sources     源对象
     * @param targetClass 目的对象的Class
     * @return 结果对象
     */
    public static Object convert(Collection<?> sources, Class<?> targetClass) {
        // A null collection gives null; an empty collection gives an empty list.
        if (sources == null) return null;
        return sources.stream().map(obj -> {
            // The target stays null when instantiation fails, so that slot in the result list is
            // null and the list keeps the input's size and order.
            Object target = null;
            try {
                target = targetClass.newInstance();
                copyProperties(obj, target);
            } catch (InstantiationException e) {
                log.error("Can't create Instance of Class:" + targetClass, e);
            } catch (IllegalAccessException e) {
                log.error("Can't access construct method of Class:" + targetClass, e);
            }
            return target;
        }).collect(Collectors.toList());
    }

    /**
     * 拷贝源对象属性到目的对象中 （覆盖目的对象中的属性值）
     *
     * @param source 源对象
     * @param target 目的对象
     * @throws BeansException bean转换异常
     */
    public static void copyProperties(Object source, Object target) throws BeansException {
        // The copy iterates over the target's properties. For example, if the target has setName
        // and setAge but the source only has getName, only name is copied.
        Stream.of(getPropertyDescriptors(target.getClass()))
                //忽略WriteMethod为空的属性
                .filter(targetPd -> targetPd.getWriteMethod() != null)
                .forEach(targetPd -> {
                    PropertyDescriptor sourcePd = getPropertyDescriptor(source.getClass(), targetPd.getName());
                    //忽略ReadMethod为空的属性
                    if (null != sourcePd && sourcePd.getReadMethod() != null) {
                        try {
                            Method readMethod = sourcePd.getReadMethod();
                            // Accessors declared in a non-public class must be made accessible, or
                            // invoke fails even though the method itself is public.
                            if (!Modifier.isPublic(readMethod.getDeclaringClass().getModifiers())) {
                                readMethod.setAccessible(true);
                            }
                            Object value = readMethod.invoke(source);
                            //忽略赋值为null的属性
                            if (null != value) {
                                Method writeMethod = targetPd.getWriteMethod();
                                if (!Modifier.isPublic(writeMethod.getDeclaringClass().getModifiers())) {
                                    writeMethod.setAccessible(true);
                                }
                                // If the value's type does not fit the setter, invoke throws, and
                                // the exception is wrapped below.
                                writeMethod.invoke(target, value);
                            }
                        } catch (Exception e) {
                            // Any reflective failure aborts the remaining copy, but properties
                            // already written stay set on the target.
                            throw new FatalBeanException("Could not copy properties from source to target", e);
                        }
                    }
                });
    }
}

package com.bravara.cloud.kit;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import lombok.SneakyThrows;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.ParameterNameDiscoverer;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

/**
 * 类扫描与反射工具类
 */
public class ClassKit {
    private static final ParameterNameDiscoverer PARAMETER_NAME_DISCOVERER = new DefaultParameterNameDiscoverer();

    /**
     * Whether the class can be loaded here, e.g. to register optional modules.
     */
    public static boolean isExist(String className) {
        return ClassUtils.isPresent(className, ClassKit.class.getClassLoader());
    }

    /**
     * Every class in the package and its sub-packages, found on the classpath.
     */
    public static Set<Class<?>> getClasses(String packageName) {
        return scan(packageName, reader -> true);
    }

    /**
     * The classes in the package and its sub-packages that carry the annotation directly. Only
     * these are loaded; the rest are read as class files.
     */
    public static Set<Class<?>> getClassesByAnnotation(String packageName, Class<? extends Annotation> annotation) {
        return scan(packageName, reader -> reader.getAnnotationMetadata().hasAnnotation(annotation.getName()));
    }

    @SneakyThrows
    private static Set<Class<?>> scan(String packageName, Predicate<MetadataReader> filter) {
        ClassLoader classLoader = ClassKit.class.getClassLoader();
        ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver(classLoader);
        MetadataReaderFactory readerFactory = new CachingMetadataReaderFactory(resolver);
        String pattern = ResourcePatternResolver.CLASSPATH_ALL_URL_PREFIX
                + ClassUtils.convertClassNameToResourcePath(packageName) + "/**/*.class";
        Set<Class<?>> classes = new LinkedHashSet<>();
        for (Resource resource : resolver.getResources(pattern)) {
            MetadataReader reader = readerFactory.getMetadataReader(resource);
            if (filter.test(reader)) {
                classes.add(ClassUtils.forName(reader.getClassMetadata().getClassName(), classLoader));
            }
        }
        return classes;
    }

    /**
     * Maps the parameter names of the method to the call's arguments, e.g. save(String id, User user)
     * called with ("7", u) gives {id=7, user=u}; used to evaluate SpEL keys such as "#id". The method
     * is the first one of className with that name and as many parameters as args. Names come from
     * the compiled class (-parameters or debug info).
     *
     * @param clazz      class whose class loader loads className
     * @param className  class declaring the method
     * @param methodName method name
     * @param args       call arguments
     */
    public static Map<String, Object> getFieldMap(Class<?> clazz, String className, String methodName, Object[] args) throws Throwable {
        Class<?> target = ClassUtils.forName(className, clazz.getClassLoader());
        Method method = Stream.of(ReflectionUtils.getUniqueDeclaredMethods(target))
                .filter(it -> it.getName().equals(methodName) && it.getParameterCount() == args.length)
                .findFirst()
                .orElseThrow(() -> new NoSuchMethodException(className + "." + methodName));
        String[] names = PARAMETER_NAME_DISCOVERER.getParameterNames(method);
        Map<String, Object> params = new LinkedHashMap<>();
        for (int i = 0; i < names.length; i++) {
            params.put(names[i], args[i]);
        }
        return params;
    }
}

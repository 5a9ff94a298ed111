package com.bravara.cloud.kit;

import com.bravara.cloud.kit.json.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

/**
 * 对象工具类
 */
public class ObjectKit {
    /**
     * Deep copy through JSON (JSONObjectMapper: fields of any visibility), so the copy shares no
     * nested object with the source. Values typed only as Object come back as maps and lists.
     */
    public static Object clone(Object object) {
        return Objects.isNull(object) ? null : JSON.object2pojo(object, object.getClass());
    }

    /**
     * Deep copy into the given type, e.g. a LinkedHashMap decoded from JSON into its bean.
     */
    public static <T> T clone(Object object, Class<T> clazz) {
        return JSON.object2pojo(object, clazz);
    }

    /**
     * Null gives "".
     */
    public static String toString(Object object) {
        return Objects.isNull(object) ? "" : object.toString();
    }

    /**
     * Null, "", and empty arrays, collections, maps and Optionals count as empty.
     */
    public static boolean isEmpty(Object object) {
        return ObjectUtils.isEmpty(object);
    }

    /**
     * Numbers give their value; other values are parsed from their text, and null or text that
     * is not a number gives 0.
     */
    public static double obj2double(Object object) {
        return object instanceof Number ? ((Number) object).doubleValue() : NumberUtils.toDouble(Objects.toString(object, null));
    }

    /**
     * A collection is returned as it is, an array as a list of its elements, null as an empty list
     * and any other value as a list of one.
     */
    public static Collection<?> objectToCollection(Object object) {
        if (Objects.isNull(object)) return new ArrayList<>();
        if (object instanceof Collection) return (Collection<?>) object;
        if (object.getClass().isArray()) return CollectionUtils.arrayToList(object);
        return Collections.singletonList(object);
    }
}

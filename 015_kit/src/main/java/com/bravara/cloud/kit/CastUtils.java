package com.bravara.cloud.kit;

/**
 * Unchecked cast helper, also usable as a method reference: CastUtils::&lt;Type&gt;cast.
 */
public class CastUtils {
    @SuppressWarnings("unchecked")
    public static <T> T cast(Object object) {
        return (T) object;
    }
}

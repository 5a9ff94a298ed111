/*
 * Declares the contract for turning objects into bytes and back, plus an enum that ties each
 * format name to one serializer instance. Name lookup falls back to a default supplied by the
 * caller.
 */
package com.bravara.cloud.kit.serialize;

import com.bravara.cloud.kit.serialize.support.HessianSerializer;
import com.bravara.cloud.kit.serialize.support.JacksonSerializer;
import com.bravara.cloud.kit.serialize.support.ProtostuffSerializer;

import java.util.stream.Stream;

public abstract class Serializer {
    public abstract <T> byte[] serialize(T obj);

    public abstract <T> Object deserialize(byte[] data, Class<T> clazz);

    public abstract <T> Object deserialize(Object obj, Class<T> clazz);

    public enum Type {
        HESSIAN(new HessianSerializer()),
        PROTOSTUFF(new ProtostuffSerializer()),
        JSON(new JacksonSerializer());

        /**
         * The instance is created once when the enum loads, so every caller of a constant shares
         * it.
         */
        public final Serializer serializer;

        Type(Serializer serializer) {
            this.serializer = serializer;
        }

        /**
         * 根據名称匹配类型
         *
         * @param name              String
         * @param defaultSerializer SerializerType
         * @return SerializerType
         */
        public static Serializer.Type match(String name, Serializer.Type defaultSerializer) {
            // Matching is exact and case-sensitive against constant names, so "json" finds nothing
            // and returns defaultSerializer; a null name also returns the default.
            return Stream.of(Serializer.Type.values())
                    .filter(item -> item.name().equals(name))
                    .findAny()
                    .orElse(defaultSerializer);
        }
    }
}

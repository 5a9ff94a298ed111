/*
 * Defines a pluggable byte-level serialization contract and an enum that binds each name to one
 * shared serializer instance, looked up by exact name with a fallback. A main method round-trips a
 * two-entry map through the JSON entry.
 */
package com.bravara.cloud.rpc.serialize;

import com.bravara.cloud.rpc.serialize.support.HessianSerializer;
import com.bravara.cloud.rpc.serialize.support.JacksonSerializer;
import com.bravara.cloud.rpc.serialize.support.ProtostuffSerializer;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

public abstract class Serializer {
    public abstract <T> byte[] serialize(T t);

    public abstract <T> Object deserialize(byte[] data, Class<T> clazz);

    public abstract <T> Object deserialize(Object data, Class<T> clazz);

    public enum Type {
        /**
         * Each constant builds its serializer once, when the enum initializes, so every caller
         * shares that instance.
         */
        HESSIAN(new HessianSerializer()),
        PROTOSTUFF(new ProtostuffSerializer()),
        JSON(new JacksonSerializer());

        public final Serializer serializer;

        Type(Serializer serializer) {
            this.serializer = serializer;
        }

        /**
         * Matching is exact and case-sensitive, so "json" or null returns defaultSerializer, which
         * may itself be null.
         */
        public static Type match(String name, Type defaultSerializer) {
            return Stream.of(Type.values()).filter(item -> item.name().equals(name)).findAny().orElse(defaultSerializer);
        }
    }

    public static void main(String[] args) {
        Serializer serializer = Type.JSON.serializer;
        System.out.println(serializer);
        Map<String, String> map = new HashMap<>();
        map.put("aaa", "111");
        map.put("bbb", "222");
        System.out.println(serializer.deserialize(serializer.serialize(map), Map.class));
    }
}

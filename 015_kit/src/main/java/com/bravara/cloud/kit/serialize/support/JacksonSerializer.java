package com.bravara.cloud.kit.serialize.support;

import com.bravara.cloud.kit.json.JSONObjectMapper;
import com.bravara.cloud.kit.serialize.Serializer;

import lombok.SneakyThrows;

/**
 * JSON serializer on JSONObjectMapper, which reads and writes fields of any visibility, so beans
 * with fluent accessors (id() instead of getId()) round-trip.
 */
public class JacksonSerializer extends Serializer {
    private static final JSONObjectMapper MAPPER = new JSONObjectMapper();

    @Override
    @SneakyThrows
    public <T> byte[] serialize(T obj) {
        return MAPPER.writeValueAsBytes(obj);
    }

    @Override
    @SneakyThrows
    public <T> Object deserialize(byte[] data, Class<T> clazz) {
        return MAPPER.readValue(data, clazz);
    }

    /**
     * Converts a decoded value, e.g. a LinkedHashMap argument, into the declared type.
     */
    @Override
    public <T> Object deserialize(Object obj, Class<T> clazz) {
        return MAPPER.convertValue(obj, clazz);
    }
}

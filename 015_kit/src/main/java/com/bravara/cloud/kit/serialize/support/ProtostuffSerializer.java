package com.bravara.cloud.kit.serialize.support;

import com.bravara.cloud.kit.json.JSON;
import com.bravara.cloud.kit.serialize.Serializer;

import io.protostuff.LinkedBuffer;
import io.protostuff.ProtostuffIOUtil;
import io.protostuff.Schema;
import io.protostuff.runtime.RuntimeSchema;
import org.springframework.util.ClassUtils;

/**
 * Protostuff serializer over runtime schemas (cached per class by RuntimeSchema); the objects
 * must be beans, not bare collections or maps.
 */
public class ProtostuffSerializer extends Serializer {
    @Override
    @SuppressWarnings("unchecked")
    public <T> byte[] serialize(T obj) {
        Schema<T> schema = RuntimeSchema.getSchema((Class<T>) obj.getClass());
        return ProtostuffIOUtil.toByteArray(obj, schema, LinkedBuffer.allocate(LinkedBuffer.DEFAULT_BUFFER_SIZE));
    }

    @Override
    public <T> Object deserialize(byte[] data, Class<T> clazz) {
        Schema<T> schema = RuntimeSchema.getSchema(clazz);
        T message = schema.newMessage();
        ProtostuffIOUtil.mergeFrom(data, message, schema);
        return message;
    }

    /**
     * A value already of the type is returned as it is; any other, e.g. a map, is converted.
     */
    @Override
    public <T> Object deserialize(Object obj, Class<T> clazz) {
        return ClassUtils.isAssignableValue(clazz, obj) ? obj : JSON.object2pojo(obj, clazz);
    }
}

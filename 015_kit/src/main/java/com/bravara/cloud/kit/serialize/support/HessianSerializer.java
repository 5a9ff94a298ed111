package com.bravara.cloud.kit.serialize.support;

import com.bravara.cloud.kit.json.JSON;
import com.bravara.cloud.kit.serialize.Serializer;
import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import lombok.SneakyThrows;
import org.springframework.util.ClassUtils;

/**
 * Hessian 2 binary serializer; the objects must be Serializable.
 */
public class HessianSerializer extends Serializer {
    @Override
    @SneakyThrows
    public <T> byte[] serialize(T obj) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        Hessian2Output output = new Hessian2Output(os);
        output.writeObject(obj);
        output.close();
        return os.toByteArray();
    }

    @Override
    @SneakyThrows
    public <T> Object deserialize(byte[] data, Class<T> clazz) {
        Hessian2Input input = new Hessian2Input(new ByteArrayInputStream(data));
        try {
            return input.readObject(clazz);
        } finally {
            input.close();
        }
    }

    /**
     * A value already of the type is returned as it is; any other, e.g. a map, is converted.
     */
    @Override
    public <T> Object deserialize(Object obj, Class<T> clazz) {
        return ClassUtils.isAssignableValue(clazz, obj) ? obj : JSON.object2pojo(obj, clazz);
    }
}

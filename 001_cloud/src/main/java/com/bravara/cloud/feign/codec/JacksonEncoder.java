/*
 * Feign encoder that serializes request bodies to JSON with one shared JSONObjectMapper and wraps
 * Jackson failures in EncodeException.
 */
package com.bravara.cloud.feign.codec;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.bravara.cloud.kit.json.JSONObjectMapper;

import feign.RequestTemplate;
import feign.codec.EncodeException;
import feign.codec.Encoder;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

/**
 * 定制JsonEncoder
 *
 */
public class JacksonEncoder implements Encoder {
    private static final JSONObjectMapper mapper = new JSONObjectMapper();

    @Override
    public void encode(Object obj, Type bodyType, RequestTemplate template) {
        try {
            // A writer built for the declared bodyType keeps generic element types, such as the
            // element class of a List, and the bytes are set with the UTF-8 charset.
            template.body(mapper.writerFor(mapper.getTypeFactory().constructType(bodyType)).writeValueAsBytes(obj), StandardCharsets.UTF_8);
        } catch (JsonProcessingException e) {
            throw new EncodeException(e.getMessage(), e);
        }
    }
}

/*
 * Jackson serializer for ClientException that writes three fields in a fixed order.
 */
package com.bravara.cloud.security.exception;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/**
 * 客户端异常 JSON: code、error、message
 */
public class ClientExceptionSerializer extends StdSerializer<ClientException> {
    private static final long serialVersionUID = 5914368826427853163L;

    public ClientExceptionSerializer() {
        super(ClientException.class);
    }

    @Override
    public void serialize(ClientException value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        gen.writeStartObject();
        // The HTTP status goes out as a number; a null error code or message is written as JSON
        // null.
        gen.writeNumberField("code", value.getHttpErrorCode());
        gen.writeStringField("error", value.getOAuth2ErrorCode());
        gen.writeStringField("message", value.getMessage());
        gen.writeEndObject();
    }
}

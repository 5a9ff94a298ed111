/*
 * Replaces every object this Jackson converter writes with a uniform body holding code, error,
 * message and timestamp, then lets the normal Jackson write proceed. The object's type picks the
 * ExceptionStatus, and the message comes from the object's map form.
 */
package com.bravara.cloud.security.provider;

import com.bravara.cloud.kit.json.JSON;
import com.bravara.cloud.security.exception.ExceptionStatus;
import com.bravara.cloud.security.exception.NoScopeFoundException;
import com.bravara.cloud.security.exception.NoSuchClientException;

import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import org.springframework.http.HttpOutputMessage;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.security.oauth2.common.exceptions.BadClientCredentialsException;

public class CustomHttpMessageConverter extends MappingJackson2HttpMessageConverter {

    @Override
    protected void writeInternal(Object o, HttpOutputMessage outputMessage) throws IOException, HttpMessageNotWritableException {
        // The wrapping happens before delegation, so the parent only ever serializes the built
        // body and never the original object.
        super.writeInternal(transformObject(o), outputMessage);
    }

    private Object transformObject(Object obj) {
        // Default for any object not matched below, so such objects are also reported as 40102,
        // "Bad credentials".
        ExceptionStatus status = ExceptionStatus.BAD_CREDENTIALS;
        if (obj instanceof BadClientCredentialsException) {
            status = ExceptionStatus.BAD_CREDENTIALS;
        } else if (obj instanceof NoSuchClientException) {
            status = ExceptionStatus.CLIENT_NOT_FOUND;
        } else if (obj instanceof NoScopeFoundException) {
            status = ExceptionStatus.SCOPE_NOT_FOUND;
        }

        Map map = JSON.object2Map(obj);
        // Message prefers error_description, then message. getOrDefault falls back only when a key
        // is absent, and Objects.toString with a null default keeps a missing value as null
        // instead of the text "null".
        return JSON.JSONObject()
                .put("code", status.getValue())
                .put("error", status.getReasonPhrase())
                .put("message", Objects.toString(map.getOrDefault("error_description", map.getOrDefault("message", null)), null))
                .put("timestamp", String.valueOf(new Date().getTime()));
    }
}

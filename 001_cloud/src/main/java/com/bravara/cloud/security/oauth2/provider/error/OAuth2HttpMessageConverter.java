/*
 * Jackson message converter that rewrites every object before serialising it, so the responses it
 * writes share one error shape. An OAuth2Exception becomes its CustomOAuth2Exception summary. Any
 * other object is turned into a map and rebuilt as a response entity from its status, error and
 * errorDescription entries.
 */
package com.bravara.cloud.security.oauth2.provider.error;

import com.bravara.cloud.kit.json.JSON;
import com.bravara.cloud.security.oauth2.common.exceptions.CustomOAuth2Exception;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.lang.NonNull;
import org.springframework.security.oauth2.common.exceptions.OAuth2Exception;

public class OAuth2HttpMessageConverter extends MappingJackson2HttpMessageConverter {
    private static final Logger log = LoggerFactory.getLogger(OAuth2HttpMessageConverter.class);

    @Override
    protected void writeInternal(@NonNull Object obj, @NonNull HttpOutputMessage outputMessage) throws IOException,
            HttpMessageNotWritableException {
        super.writeInternal(this.transformObject(obj), outputMessage);
    }

    private Object transformObject(Object obj) {
        log.debug("Response [{}]", obj.getClass().getSimpleName());
        if (obj instanceof OAuth2Exception) {
            return new CustomOAuth2Exception((Exception) obj).getSummaryObject();
        } else {
            // Keys missing from the map fall back to the OAUTH_ERROR defaults. The status is
            // parsed from its string form, so a non-numeric value throws NumberFormatException.
            CustomOAuth2Exception.ErrorType errorType = CustomOAuth2Exception.ErrorType.OAUTH_ERROR;
            Map<String, Object> json = JSON.object2Map(obj);
            return CustomOAuth2Exception.getResponseEntity(
                    Integer.parseInt(json.getOrDefault("status", errorType.getCode()).toString()),
                    (String) json.getOrDefault("error", errorType.getError()),
                    (String) json.getOrDefault("errorDescription", errorType.getErrorDescription()));
        }
    }
}

package com.bravara.cloud.kit.json;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.bravara.cloud.kit.ClassKit;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON对象
 */
public class JSONObjectMapper extends ObjectMapper {
    private static final Logger log = LoggerFactory.getLogger(JSONObjectMapper.class);
    private static final long serialVersionUID = -2088277558896145073L;

    /**
     * Jackson ObjectMapper with lenient parsing, registering the hibernate5 module when available
     */
    public JSONObjectMapper() {
        // The module is registered only when both the module class and the Hibernate proxy class
        // are on the classpath.
        if (ClassKit.isExist("com.fasterxml.jackson.datatype.hibernate5.Hibernate5Module") &&
                ClassKit.isExist("org.hibernate.proxy.HibernateProxy")) {
            registerModule(RegisterModule.hibernateModule());
        } else {
            log.info("Not register hibernate5 module.");
        }

        /**
         * allow single quotes
         */
        configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
        /**
         * allow unquoted field names
         */
        configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
        /**
         * do not fail on empty beans when serializable
         */
        configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        /**
         * allow ignore unknown fields when deserializable
         */
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        /**
         * allow enabling feature to accept single value as array
         */
        configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
        /**
         * allow treat empty String as null Object for deserialization
         */
        configure(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);
        /**
         * only include non null field when serializable
         */
        setSerializationInclusion(JsonInclude.Include.NON_NULL);
        /**
         * detect field and method
         */
        setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.ANY);
    }

    public JSONObjectMapper useDateTime() {
        setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
        // Uses the JVM default zone at the time of this call; a later change to the default has no
        // effect here.
        setTimeZone(TimeZone.getDefault());
        return this;
    }

    public JSONObjectMapper useUTC() {
        /**
         * format as 2013-01-03T11:05:08.000+0000
         */
        setDateFormat(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
        setTimeZone(TimeZone.getTimeZone("UTC"));
        return this;
    }
}

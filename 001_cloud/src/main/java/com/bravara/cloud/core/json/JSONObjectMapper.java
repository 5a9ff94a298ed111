/*
 * Builds a Jackson mapper for Spring MVC that reads lenient JSON, tolerates unknown or mismatched
 * input, and writes only non-null values found through every field and accessor. Hibernate support
 * is added only when the Hibernate proxy class can be loaded. The two date methods are meant to be
 * chained right after construction. Each one overwrites the date format and time zone set by the
 * other, so the last call wins.
 */
package com.bravara.cloud.core.json;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.hibernate5.Hibernate5Module;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Spring Mvc使用的Jackson ObjectMapper子类, 在 Hibernate 可用时注册 Hibernate5Module
 */
public class JSONObjectMapper extends ObjectMapper {
    private static final Logger log = LoggerFactory.getLogger(JSONObjectMapper.class);
    private static final long serialVersionUID = -2088277558896145073L;

    public JSONObjectMapper() {
        try {
            // This only checks whether the class can be loaded. If it is absent, the catch logs
            // the fact and the rest of the constructor still configures the mapper.
            Class.forName("org.hibernate.proxy.HibernateProxy");
            Hibernate5Module hibernate5Module = new Hibernate5Module();
            // With this feature off, fields marked @Transient are not skipped by the module.
            hibernate5Module.disable(Hibernate5Module.Feature.USE_TRANSIENT_ANNOTATION);
            // Lazy relations that are not loaded are written as their identifier instead of being
            // loaded during serialization.
            hibernate5Module.enable(Hibernate5Module.Feature.SERIALIZE_IDENTIFIER_FOR_LAZY_NOT_LOADED_OBJECTS);
            registerModule(hibernate5Module);
        } catch (ClassNotFoundException ex) {
            log.info("No org.hibernate.proxy.HibernateProxy found.");
        }

        // 使用Jackson的解析器(JSON parser)的feature的功能 -- 在 Jackson API 中
        // 能解析单引号声明的字符串
        configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
        // 允许解析无双引号括起来的字段名
        configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);

        // 使用Jackson的序列化(Java Object --> JSON)feature的功能 -- 在 Jackson API 中
        //序列化空 POJO 时不抛出异常
        configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

        // 使用Jackson的反序列化(JSON --> Java Object)feature的功能 -- 在 Jackson API 中
        //忽略多余字段
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        //当按照数组来解析实体的时候，而 JSON 数据却不是数组形式的，那么反序列化时可以接纳单个值作为数组处理
        configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
        //将空字符串作为 null 对象值处理
        configure(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);

        // Properties whose value is null are left out of the output entirely.
        setSerializationInclusion(JsonInclude.Include.NON_NULL);
        //这一条可以设置所有的字段可见(一些类库中命名的实体是Entity,而setter和getter没加),这个获取方式应该说是最全面的
        setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.ANY);
    }

    /**
     * 日期类型字段处理
     */
    public JSONObjectMapper useDateTime() {
        // The pattern has no zone field, so text is written and read in the JVM default zone that
        // the next line sets.
        setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
        setTimeZone(TimeZone.getDefault());
        return this;
    }

    public JSONObjectMapper useUTC() {
        // The Z field writes the numeric offset. Because the zone is set to UTC on the next line,
        // that offset always comes out as +0000.
        setDateFormat(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
        setTimeZone(TimeZone.getTimeZone("UTC"));
        return this;
    }
}

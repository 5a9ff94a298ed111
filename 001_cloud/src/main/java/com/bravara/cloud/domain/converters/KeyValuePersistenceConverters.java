/*
 * Persists a list of KeyValue as a JSON array string and parses it back on read.
 */
package com.bravara.cloud.domain.converters;

import com.bravara.cloud.core.json.JSON;
import com.bravara.cloud.dto.KeyValue;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.AttributeConverter;

import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * KV配置持久化转换
 *
 * @see AttributeConverter
 */
public class KeyValuePersistenceConverters implements AttributeConverter<List<KeyValue>, String> {
    @Override
    public String convertToDatabaseColumn(List<KeyValue> attribute) {
        // A null list and an empty list both become a null column, so the two cannot be told apart
        // once stored.
        return !CollectionUtils.isEmpty(attribute)
                ? JSON.build().obj2json(attribute)
                : null;
    }

    @Override
    public List<KeyValue> convertToEntityAttribute(String dbData) {
        // A null or empty column yields a new mutable empty list rather than null, so entity code
        // can add to it directly.
        return StringUtils.hasLength(dbData)
                ? JSON.build().json2list(dbData, KeyValue.class)
                : new ArrayList<>();
    }
}

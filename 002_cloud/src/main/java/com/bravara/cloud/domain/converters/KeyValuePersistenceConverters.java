/*
 * JPA converter storing a list of KeyValue as one JSON array string column.
 */
package com.bravara.cloud.domain.converters;

import com.bravara.cloud.kit.KeyValue;
import com.bravara.cloud.kit.json.JSON;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.AttributeConverter;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.util.StringUtils;

public class KeyValuePersistenceConverters implements AttributeConverter<List<KeyValue>, String> {

    @Override
    public String convertToDatabaseColumn(List<KeyValue> attribute) {
        return CollectionUtils.isNotEmpty(attribute) ? JSON.obj2json(attribute) : null;
    }

    @Override
    public List<KeyValue> convertToEntityAttribute(String dbData) {
        // Null and empty lists both become a null column, and a column without text reads as a new
        // mutable empty list, so an empty list survives a round trip while a null list comes back
        // empty.
        return StringUtils.hasText(dbData) ? JSON.json2list(dbData, KeyValue.class) : new ArrayList<>();
    }
}

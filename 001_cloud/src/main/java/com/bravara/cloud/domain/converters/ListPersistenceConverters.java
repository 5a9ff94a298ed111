/*
 * Stores a list of strings as one comma-joined column and splits it back into a list on read.
 */
package com.bravara.cloud.domain.converters;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.AttributeConverter;

import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 字符串配置持久化转换
 *
 * @see AttributeConverter
 */
public class ListPersistenceConverters implements AttributeConverter<List<String>, String> {
    @Override
    public String convertToDatabaseColumn(List<String> attribute) {
        // For example, [a, b] becomes "a,b". An element that itself contains a comma comes back as
        // two elements.
        return !CollectionUtils.isEmpty(attribute)
                ? attribute.stream().collect(Collectors.joining(","))
                : null;
    }

    @Override
    public List<String> convertToEntityAttribute(String dbData) {
        // The -1 limit keeps trailing empty pieces, so "a,b," reads as [a, b, ""]. A list holding
        // only one empty string is written as "" and reads back as an empty list.
        return StringUtils.hasLength(dbData)
                ? Lists.newArrayList(dbData.split(",", -1))
                : new ArrayList<>();
    }
}

/*
 * JPA converter storing a string list as one comma-joined column; a null or empty list becomes
 * null, and a column without text reads as the immutable Collections.emptyList().
 */
package com.bravara.cloud.domain.converters;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.AttributeConverter;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.util.StringUtils;

public class ListPersistenceConverters implements AttributeConverter<List<String>, String> {

    @Override
    public String convertToDatabaseColumn(List<String> attribute) {
        return (CollectionUtils.isNotEmpty(attribute) ? String.join(",", attribute) : null);
    }

    @Override
    public List<String> convertToEntityAttribute(String dbData) {
        // The -1 limit keeps trailing empty entries, so "a,,b," reads as [a, "", b, ""]; an
        // element that holds a comma, such as "x,y", is stored unchanged and comes back split into
        // two elements.
        return (StringUtils.hasText(dbData) ? Stream.of(dbData.split(",", -1)).collect(Collectors.toList()) : Collections.emptyList());
    }
}

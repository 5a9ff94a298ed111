/*
 * JPA converter storing a string set as one comma-joined column in the set's iteration order; a
 * null or empty set becomes null, and a column without text reads as the immutable
 * Collections.emptySet().
 */
package com.bravara.cloud.domain.converters;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.AttributeConverter;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.util.StringUtils;

public class SetPersistenceConverters implements AttributeConverter<Set<String>, String> {

    @Override
    public String convertToDatabaseColumn(Set<String> attribute) {
        return (CollectionUtils.isNotEmpty(attribute) ? String.join(",", attribute) : null);
    }

    @Override
    public Set<String> convertToEntityAttribute(String dbData) {
        // Collecting into a set drops repeats, so "a,a," reads as {a, ""}; the -1 limit is what
        // keeps that trailing empty entry.
        return (StringUtils.hasText(dbData) ? Stream.of(dbData.split(",", -1)).collect(Collectors.toSet()) : Collections.emptySet());
    }

}

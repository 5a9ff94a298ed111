/*
 * JPA converter storing a list of ParameterDTO as one JSON array string column.
 */
package com.bravara.cloud.domain.converters;

import com.bravara.cloud.dto.apis.ParameterDTO;
import com.bravara.cloud.kit.json.JSON;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.AttributeConverter;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.util.StringUtils;

public class ParameterPersistenceConverters implements AttributeConverter<List<ParameterDTO>, String> {

    @Override
    public String convertToDatabaseColumn(List<ParameterDTO> attribute) {
        return CollectionUtils.isNotEmpty(attribute) ? JSON.obj2json(attribute) : null;
    }

    @Override
    public List<ParameterDTO> convertToEntityAttribute(String dbData) {
        // A null or empty list is written as a null column, but a column without text is read as a
        // new mutable empty list, so after a round trip callers get an empty list, never null.
        return StringUtils.hasText(dbData) ? JSON.json2list(dbData, ParameterDTO.class) : new ArrayList<>();
    }
}

/*
 * Persists a list of gateway ParameterDTO as a JSON array string. A null or empty list stores
 * null, and a null or empty column reads back as a new empty list.
 */
package com.bravara.cloud.domain.converters;

import com.bravara.cloud.core.json.JSON;
import com.bravara.cloud.dto.gateway.ParameterDTO;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.AttributeConverter;

import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 参数配置持久化转换
 *
 * @see AttributeConverter
 */
public class ParameterPersistenceConverters implements AttributeConverter<List<ParameterDTO>, String> {
    @Override
    public String convertToDatabaseColumn(List<ParameterDTO> attribute) {
        return !CollectionUtils.isEmpty(attribute)
                ? JSON.build().obj2json(attribute)
                : null;
    }

    @Override
    public List<ParameterDTO> convertToEntityAttribute(String dbData) {
        // The element class passed here decides the type each array entry is read into.
        return StringUtils.hasLength(dbData)
                ? JSON.build().json2list(dbData, ParameterDTO.class)
                : new ArrayList<>();
    }
}

/*
 * Shared persistent fields for API route entities (HTTP method, URL, parameter list, result key)
 * plus static helpers that pick out system parameters. The BiFunction matches system-flagged
 * defined parameters to route parameters by reference name and gives them the defined default. The
 * static method then filters by position and builds a name-to-default map.
 */
package com.bravara.cloud.domain.api;

import com.bravara.cloud.domain.IdEntity;
import com.bravara.cloud.domain.converters.ParameterPersistenceConverters;
import com.bravara.cloud.domain.enums.ParamPosition;
import com.bravara.cloud.dto.apis.ParameterDTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.MappedSuperclass;
import javax.validation.constraints.NotBlank;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;
import org.hibernate.annotations.ColumnDefault;
import org.springframework.http.HttpMethod;

/**
 * Api 基础路由
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
@MappedSuperclass
public class BaseApiRoute extends IdEntity {
    private static final long serialVersionUID = -4227451324605763196L;

    /**
     * Stored as the enum name in a 16-character column, defaulting to GET in both the entity and
     * the database.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 16, nullable = false)
    @ColumnDefault("'GET'")
    protected HttpMethod httpMethod = HttpMethod.GET;

    /**
     * Bean validation rejects a null or blank URL before persistence.
     */
    @NotBlank(message = "\u8def\u7531\u5730\u5740\u4e0d\u80fd\u4e3a\u7a7a")
    @Column(nullable = false)
    protected String url;

    /**
     * The whole list is converted into one text column, and it starts empty so new routes never
     * hold null.
     */
    @Convert(converter = ParameterPersistenceConverters.class)
    @Column(name = "route_params", columnDefinition = "text")
    protected List<ParameterDTO> routeParams = new ArrayList<>();

    /**
     * 结果集键名
     */
    @Column(length = 16)
    protected String responseKey;

    /**
     * 过滤出系统参数
     */
    public static BiFunction<List<ParameterDTO>, List<ParameterDTO>, List<ParameterDTO>> systemParameters =
            (definedParams, routeParams) -> definedParams.stream()
                    .filter(ParameterDTO::isSystem)
                    .map(param -> routeParams.stream()
                            .filter(routeParam -> routeParam.getReferenceName().equals(param.getName()))
                            .map(routeParam -> routeParam.setSystem(true).setDefaultValue(param.getDefaultValue()))
                            .collect(Collectors.toList())).flatMap(Collection::stream).collect(Collectors.toList());

    /**
     * 过滤出系统参数并转Map
     */
    public static Map<String, String> systemParameters(List<ParameterDTO> definedParams,
                                                       List<ParameterDTO> routeParams,
                                                       ParamPosition... positions) {
        // With no positions given, nothing matches and the map is empty. Duplicate names or a null
        // default make toMap throw. Example: a system param "token" with default "x" and a route
        // param referencing "token" named "auth" at position P, queried with P, gives {auth=x}.
        return systemParameters.apply(definedParams, routeParams).stream()
                .filter(routeParam -> Arrays.asList(positions).contains(routeParam.getPosition()))
                .collect(Collectors.toMap(ParameterDTO::getName, ParameterDTO::getDefaultValue));
    }
}

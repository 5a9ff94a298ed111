/*
 * Serializable description of one API parameter: where it sits, its type, its validation and
 * default-value rules, its mock rule and its documentation settings. Parameters nest through
 * children, which forms a tree for structured values.
 */
package com.bravara.cloud.dto.apis;

import com.bravara.cloud.domain.enums.ParamPosition;
import com.bravara.cloud.domain.enums.ParamType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * 网关参数
 */
@Data
@Accessors(chain = true)
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ParameterDTO implements Serializable {
    private static final long serialVersionUID = -4173974187581227951L;
    private String name;               // 参数名称
    private boolean required;          // 是否必须
    private ParamPosition position;    // 参数位置
    private ParamType type;            // 参数类型
    private boolean system;            // 系统参数
    private String defaultValue;       // 默认值
    private String regexRule;          // 正则校验
    private String description;        // 描述
    private String referenceName;      // 默认值参数引用名称
    private ParamPosition referencePosition; // 默认值参数引用位置
    private String mockRule;           // Mock规则
    private boolean docVisible;        // 文档可见
    /**
     * Instances made by the builder get 999 unless it is set. The all-args constructor takes
     * whatever is passed, including null.
     */
    @Builder.Default
    private Integer docOrder = 999;    // 文档排序
    /**
     * The builder gives each instance its own empty list, so children can be appended without a
     * null check.
     */
    @Builder.Default
    private List<ParameterDTO> children = new ArrayList<>(); // 子参数
}

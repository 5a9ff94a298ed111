/*
 * Fixed set of supported configuration text formats, YAML and properties.
 */
package com.bravara.cloud.devops.domain.enums;

/**
 * 配置格式
 */
public enum ConfigFormat {
    YAML,
    PROPERTIES
}

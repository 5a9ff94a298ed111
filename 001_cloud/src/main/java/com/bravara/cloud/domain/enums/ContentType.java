package com.bravara.cloud.domain.enums;

/**
 * 接口内容类型, name() 存于 BaseApi.contentType
 */
public enum ContentType {
    JSON
}

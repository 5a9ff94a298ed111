/*
 * Where a parameter sits in a request: a header, the query string or the URL path.
 */
package com.bravara.cloud.domain.enums;

/**
 * 参数位置
 */
public enum ParamPosition {
    HEADER,
    QUERY,
    PATH
}

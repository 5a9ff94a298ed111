package com.bravara.cloud.domain.type;

/**
 * 参数位置
 */
public enum ParamPosition {
    /**
     * Where a parameter is read from: header, query string or path.
     */
    HEAD,
    QUERY,
    PATH
}

package com.bravara.cloud.api.sdk.core.enums;

/**
 * Define the request parameter's position.
 */
public enum ParamPosition {
    /**
     * Constant order fixes ordinal() values, so new positions go at the end.
     */
    HEADER, QUERY, PATH, FORM
}

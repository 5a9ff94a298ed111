/*
 * Two-valued relation HasAuthorize uses to combine its listed authorities, defaulting to AND.
 */
package com.bravara.cloud.core.annotation;

/**
 * 逻辑关系
 **/
public enum Logical {
    AND, OR
}

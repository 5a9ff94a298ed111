/*
 * Fixed set of authentication types, one of which means no authentication.
 */
package com.bravara.cloud.devops.domain.enums;

/**
 * 认证类型
 */
public enum AuthType {
    NONE,
    PASSWORD,
    PUBLIC_KEY
}

package com.bravara.cloud.domain.enums;

/**
 * OAuth2 授权模式, name().toLowerCase() 即 grant_type
 */
public enum GrantType {
    PASSWORD,
    AUTHORIZATION_CODE,
    REFRESH_TOKEN
}

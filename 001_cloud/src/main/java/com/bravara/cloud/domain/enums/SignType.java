package com.bravara.cloud.domain.enums;

/**
 * 登录类型: UAA 为经授权服务登录的第三方应用，其余为本系统账户标识
 */
public enum SignType {
    UAA,
    USERNAME,
    MOBILE,
    EMAIL
}

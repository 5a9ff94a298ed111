package com.bravara.cloud.domain.enums;

/**
 * 角色类型, name() 对应 sy_role.sn, 授权为 "ROLE_" + name()
 */
public enum RoleType {
    ADMIN,
    ACTUATOR,
    PARTNER,
    USER
}

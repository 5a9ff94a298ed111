/*
 * Message categories, each mapped to a per-application topic.
 */
package com.bravara.cloud.domain.enums;

/**
 * 消息类型
 */
public enum MsgType {
    SYSTEM,
    ALARM,
    ACCOUNT;

    /**
     * 应用消息主题, 如 /cloud/admin/system
     */
    public String topic(String appName) {
        // For ACCOUNT and app shop this gives /cloud/shop/account.
        return "/cloud/".concat(appName).concat("/").concat(name().toLowerCase());
    }
}

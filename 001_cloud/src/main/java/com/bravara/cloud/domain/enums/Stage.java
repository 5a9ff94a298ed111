package com.bravara.cloud.domain.enums;

/**
 * 应用环境
 */
public enum Stage {
    /**
     * Jackson matches these names exactly, so renaming one changes which input is accepted.
     */
    RELEASE,  // 正式环境
    PRE,      // 预发环境
    TEST,     // 测试环境
}

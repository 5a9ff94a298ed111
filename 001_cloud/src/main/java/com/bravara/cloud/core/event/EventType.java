/*
 * Names the kinds of application events the code supports.
 */
package com.bravara.cloud.core.event;

/**
 * 支持的Event类型
 */
public enum EventType {
    REFRESH_ROUTES,
    RESPONSE_CACHE,
    SCHEDULER_REFRESH,
    MONITOR_RULE_REFRESH
}

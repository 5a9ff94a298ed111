/*
 * Enum of the three states a log record can be in.
 */
package com.bravara.cloud.domain.enums;

/**
 * 日志状态
 */
public enum LogStatus {
    TRY,
    CONFIRMED,
    NOTIFIED
}

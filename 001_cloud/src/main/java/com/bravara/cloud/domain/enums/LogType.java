/*
 * Kind of log record; ALARM is its only value.
 */
package com.bravara.cloud.domain.enums;

/**
 * 日志类型
 */
public enum LogType {
    ALARM
}

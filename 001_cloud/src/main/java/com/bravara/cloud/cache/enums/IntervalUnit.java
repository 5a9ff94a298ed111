/*
 * Seven time units, declared from YEAR down to MILLISECONDS, with no conversion logic of their
 * own.
 */
package com.bravara.cloud.cache.enums;

/**
 * 时间单位
 */
public enum IntervalUnit {
    YEAR,
    MOUTH,
    DAYS,
    HOURS,
    MINUTES,
    SECONDS,
    MILLISECONDS
}

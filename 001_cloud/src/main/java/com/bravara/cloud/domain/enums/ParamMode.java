/*
 * Two parameter modes, MAP and PASSTHROUGH, with no behaviour of their own.
 */
package com.bravara.cloud.domain.enums;

/**
 * 参数模式
 */
public enum ParamMode {
    MAP,
    PASSTHROUGH,
}

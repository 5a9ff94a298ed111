package com.bravara.cloud.core.web;

/**
 * 全局常量
 */
public class Constants {
    /**
     * 基础API
     */
    public final static String BASE_API = "/api/v1";
    /**
     * 远程扫描包
     */
    public final static String BASE_REMOTE_PACKAGES = "com.bravara.cloud.remote";
}

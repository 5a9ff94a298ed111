package com.bravara.cloud.core.cache;

/**
 * 描述: 缓存参数定义 <br>
 */
public class CacheConstants {
    // 用户数据
    public static final String USER_DATA = "bravara:account:user";
    // 数据库连接池
    public static final String DB_POOL = "bravara:data:db";
    // 系统参数配置数据
    public static final String SYSTEM_CONFIG = "bravara:system:config";
    // 字典基础数据
    public static final String DICT_BASE = "bravara:dict:base";
    // 字典级联数据
    public static final String DICT_CASCADE = "bravara:dict:cascade";
    // 数据源配置数据
    public static final String DATASOURCE = "bravara:data:datasource";
    // 监控方案
    public static final String MONITOR_SOLUTION = "bravara:monitor:rules";
    // 监控策略
    public static final String MONITOR_STRATEGY = "bravara:monitor:strategy";
    // 调度任务
    public static final String SCHEDULED_JOB_PREFIX = "bravara:scheduled:";
    // 数据权限
    public static final String APP_DATA = "bravara:uaa:app";
    // 接口文档
    public static final String API_DOC = "bravara:api:doc";
    // 网关响应缓存
    public static final String GATEWAY_RESPONSE = "bravara:gateway:response";
    // 监控限流数据
    public static final String MONITOR = "bravara:monitor:control";
    // 监控告警锁
    public static final String MONITOR_ALARM_LOCK = "bravara:monitor:alarm:lock";
    /**
     * Unlike the constants above, these four values carry no "bravara:" namespace, so any key that
     * uses them gets its namespace from elsewhere.
     */
    public static final String MONITOR_VERIFY = "verify";
    public static final String MONITOR_FLOW = "flow";
    public static final String MONITOR_API_EXCEPTION = "exp";
    public static final String MONITOR_API_TIMEOUT = "timeout";
}

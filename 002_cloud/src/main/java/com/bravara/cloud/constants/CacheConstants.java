package com.bravara.cloud.constants;

/**
 * <p>
 * 缓存类
 */
public class CacheConstants {
    /**
     * Keys are colon-separated and start with "bravara:", matching Constants.SEPARATOR.
     * SCHEDULED_JOB_PREFIX already ends in the separator, so a name can be appended directly. The
     * short monitor keys at the end carry no such prefix.
     */
    public static final String TOKEN = "bravara:token";
    /**
     * 用户资源
     */
    public static final String USER_RES_DATA = "bravara:account:user:res";
    /**
     * 系统二维码
     */
    public static final String CACHE_QRCODE = "bravara:account:user:qrcode";
    /**
     * 数据库连接池
     */
    public static final String DB_POOL = "bravara:data:db";
    /**
     * 系统配置
     */
    public static final String SYSTEM_CONFIG = "bravara:system:config";
    /**
     * 数据字典
     */
    public static final String DICT_BASE = "bravara:dict:base";
    /**
     * 数据字典级联
     */
    public static final String DICT_CASCADE = "bravara:dict:cascade";
    /**
     * 数据源
     */
    public static final String DATASOURCE = "bravara:data:datasource";
    /**
     * 监控解决方案
     */
    public static final String MONITOR_SOLUTION = "bravara:monitor:rules";
    /**
     * 监控策略
     */
    public static final String MONITOR_STRATEGY = "bravara:monitor:strategy";
    /**
     * 定时任务运行缓存
     */
    public static final String SCHEDULED_JOB_PREFIX = "bravara:scheduled:";
    /**
     * 应用数据
     */
    public static final String APP_DATA = "bravara:uaa:app";
    /**
     * API网关路由数据
     */
    public static final String API_ROUTES = "bravara:api:routes";
    /**
     * API网关API文档
     */
    public static final String API_DOC = "bravara:api:doc";
    /**
     * 网关响应数据
     */
    public static final String GATEWAY_RESPONSE = "bravara:gateway:response";
    /**
     * 监控告警锁
     */
    public static final String MONITOR_ALARM_LOCK = "bravara:monitor:alarm:lock";
    /**
     * 校验接口REDIS缓存KEY
     */
    public static final String MONITOR_VERIFY = "verify";
    /**
     * 限流接口REDIS缓存KEY
     */
    public static final String MONITOR_FLOW = "flow";
    /**
     * 异常接口REDIS缓存KEY
     */
    public static final String MONITOR_API_EXCEPTION = "exp";
    /**
     * 超时接口REDIS缓存KEY
     */
    public static final String MONITOR_API_TIMEOUT = "timeout";
}

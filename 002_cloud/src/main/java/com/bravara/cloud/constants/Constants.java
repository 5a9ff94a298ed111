package com.bravara.cloud.constants;

/**
 * <p>
 * 常量类
 */
public class Constants {
    /**
     * 缓存分隔符
     */
    public static final String SEPARATOR = ":";
    /**
     * 静态资源
     */
    public static final String[] STATIC_RESOURCE = {"/css/**", "/fonts/**", "/images/**", "/js/**", "/webjars/**", "/favicon.ico"};
    /**
     * zuul,eureka,hystrix放行资源
     */
    public static final String[] HYSTRIX_RESOURCE = {"/hystrix/**", "/proxy.stream/**"};
    /**
     * eureka服务注册识别前缀
     */
    public static final String DISCOVERY_PREFIX = "service://";
    /**
     * 转发请求前缀
     */
    public static final String FORWARD_PREFIX = "forward:/";
    /**
     * Spring security 角色前缀
     */
    public static final String ROLE_PREFIX = "ROLE_";
    /**
     * Spring security 权限前缀
     */
    public static final String AUTH_PREFIX = "AUTH_";
    /**
     * API默认的根路径
     */
    public static final String BASE_API = "/api/v1";
    /**
     * web socket默认的根路径
     */
    public static final String BASE_WEB_SOCKET = "/ws";
    /**
     * 网关配置来源配置值
     */
    public static final String PROFILE_GATEWAY_MYSQL = "mysql";
    /**
     * 开始毫秒
     */
    public static final String ELAPSED_TIME_BEGIN = "elapsedTimeBegin";
    /**
     * API网关支持的method
     */
    public static final String API_HTTP_METHOD_ANY = "ANY";
    /**
     * 基础远程类所在根路径(Swagger)
     */
    public static final String BASE_REMOTE_PACKAGES = "com.bravara.cloud.remote";
    /**
     * 规则代码前缀
     */
    public static final String RULE_PREFIX = "rule_";
    /**
     * 数据校验监控类型
     */
    public static final String MONITOR_CATEGORY_VALIDATE = "validate";
    /**
     * 实时性能监控类型
     */
    public static final String MONITOR_CATEGORY_REALTIME = "realtime";
    /**
     * 定时任务监控类型
     */
    public static final String MONITOR_CATEGORY_QUARTZ = "quartz";
    /**
     * 频率类型（多久时间范围内到达的n次调用）
     */
    public static final String MONITOR_CONDITION_RATE = "rate";
    /**
     * 限制类型（连续n次后）
     */
    public static final String MONITOR_CONDITION_LIMIT = "limit";
    /**
     * 跟踪类型
     */
    public static final String MONITOR_CONDITION_TRACE = "trace";
    /**
     * 定时任务名称前缀
     */
    public static final String JOB_NAME_PREFIX = "job_";
}

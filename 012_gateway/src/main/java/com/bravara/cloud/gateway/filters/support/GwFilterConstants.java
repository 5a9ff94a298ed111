package com.bravara.cloud.gateway.filters.support;

/**
 * <p>Description: 网关过滤器 常量 </p>
 */
public class GwFilterConstants {
    /**
     * Throws even when called through reflection, so the class can never be instantiated.
     */
    private GwFilterConstants() {
        throw new AssertionError("Must not instantiate constant utility class");
    }

    /**
     * The servlet name used by the gateway.
     */
    public static final String GATEWAY_SERVLET_NAME = "GATEWAY";
    /**
     * application event: 删除APIs缓存
     */
    public static final String EVENT_API_CACHE = "apiCache";
    /**
     * Api_Key key
     */
    public static final String API_KEY = "API_KEY";
    /**
     * 服务discovery前缀
     */
    public static final String DISCOVERY_SERVICE_PREFIX = "service://";
    /**
     * 默认连接超时时间(秒)
     */
    public static final Integer DEFAULT_REQUEST_TIMEOUT = 180;
    /**
     * 默认缓存过期时间(分钟)
     */
    public static final Integer DEFAULT_CACHE_TIMEOUT = 60;
    /**
     * 转发响应缓存KEY
     */
    public static final String CACHE_ROUTE_RESPONSE = "CACHE_ROUTE_RESPONSE";
    /**
     * SQL过滤器 - 执行顺序
     */
    public static final int SQL_FILTER_ORDER = 0;
    /**
     * OAuth认证过滤器 - 执行顺序
     */
    public static final int OAUTH_ACCESS_FILTER_ORDER = 11;
    /**
     * 客户端流量限制过滤器 - 执行顺序
     */
    public static final int CLIENT_FLOW_LIMIT_FILTER_ORDER = 12;
    /**
     * 流量限制过滤器 - 执行顺序
     */
    public static final int FLOW_LIMIT_FILTER_ORDER = 14;
    /**
     * Restful路由请求转发过滤器 - 执行顺序
     */
    public static final int ROUTING_FILTER_ORDER = 9;
    /**
     * 请求日志过滤器 - 执行顺序
     */
    public static final int LOGGER_FILTER_ORDER = 1001;
    /**
     * Header - AccessToken
     */
    public static final String ACCESS_TOKEN_HEADER = "ACCESS_TOKEN";
    /**
     * Header - 认证令牌
     */
    public static final String AUTHORITY_ACCESS_HEADER = "Authority_Access";
    /**
     * Header - 认证客户端ID
     */
    public static final String AUTHORITY_CLIENT_ID_HEADER = "Authority_CLIENT_ID";
    /**
     * Header - 有权限调用的接口KEY
     */
    public static final String AUTHORITY_CLIENT_APIS_HEADER = "Authority_CLIENT_APIS";
    /**
     * Header - 有权限访问的用户信息KEY
     */
    public static final String AUTHORITY_CLIENT_USERS_HEADER = "Authority_CLIENT_USERS";
    /**
     * Header - 限流认证ID
     */
    public static final String FLOW_LIMIT_ACCESS_HEADER = "Flow_Limit_Access";
    /**
     * LOG_TOKEN Key
     */
    public static final String LOG_TOKEN_KEY = "LOG_TOKEN";
    /**
     * ROUTE_RETURN_MESSAGE Key
     */
    public static final String ROUTE_RETURN_MESSAGE_KEY = "ROUTE_RETURN_MESSAGE";
}

/*
 * Base of the handler chain: each handler has one Type and a list of other handlers. proceed runs
 * handle when the type matches. Otherwise it forwards to the first listed handler of that type. If
 * none matches, the call does nothing.
 */
package com.bravara.cloud.core.handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 抽象处理类
 */
public abstract class BaseHandler implements IBaseHandler {
    private static final Logger log = LoggerFactory.getLogger(BaseHandler.class);

    private final Type type;
    private final List<BaseHandler> filters;

    public BaseHandler(Type type) {
        this.filters = new ArrayList<>();
        this.type = type;
    }

    /**
     * Returns this so that registrations can be chained; handlers stay in the order added,
     * duplicates included.
     */
    public BaseHandler filter(BaseHandler filter) {
        this.filters.add(filter);
        return this;
    }

    public void proceed(Type type, Object obj) {
        if (this.type.equals(type)) {
            log.trace(">>> {} handler execute", type);
            handle(obj);
            return;
        }
        // Only one level is searched: the found handler's type matches, so it handles directly and
        // its own filters are never consulted.
        this.filters.stream()
                .filter(Objects::nonNull)
                .filter(filter -> type.equals(filter.type))
                .findFirst()
                .ifPresent(filter -> filter.proceed(type, obj));
    }

    public enum Type {
        /**
         * 发送邮件与发送短信
         */
        SEND_EMAIL,
        SEND_SMS,
        /**
         * 刷新API数据
         */
        REFRESH_API,
        REFRESH_API_GROUP,
        REFRESH_HYSTRIX,
        REFRESH_STRATEGY,
        /**
         * 监控与异常告警
         */
        ALARM_MONITOR,
        ALARM_EXCEPTION,
        /**
         * 超时告警
         */
        ALARM_TIMEOUT
    }
}

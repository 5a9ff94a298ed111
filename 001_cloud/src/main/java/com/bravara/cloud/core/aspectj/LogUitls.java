/*
 * Per-thread store of the current request and log message in two ThreadLocals; a value set on one
 * thread is never seen by another.
 */
package com.bravara.cloud.core.aspectj;

import javax.servlet.http.HttpServletRequest;

/**
 * 当前线程的日志请求与日志内容, 由 LogAspectj 在 @Log 方法前后存取
 */
public class LogUitls {
    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();
    private static final ThreadLocal<LogMessageObject> ARGS = new ThreadLocal<>();

    public static void putRequest(HttpServletRequest request) {
        REQUEST.set(request);
    }

    /**
     * 清除请求与日志内容
     */
    public static void removeRequest() {
        // Clears both together so a pooled thread does not carry them into the next request it
        // serves.
        REQUEST.remove();
        ARGS.remove();
    }

    public static void putArgs(LogMessageObject args) {
        ARGS.set(args);
    }

    public static LogMessageObject getArgs() {
        return ARGS.get();
    }
}

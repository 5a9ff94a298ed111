/*
 * Static accessors that look up the log and API log service beans from the application context
 * holder on every call. Code that reaches services statically, such as the stream listener, can
 * use them without injection.
 */
package com.bravara.cloud.monitor.support;

import com.bravara.cloud.config.annotation.ApplicationContextHold;
import com.bravara.cloud.core.ApplicationComponents;
import com.bravara.cloud.monitor.service.ApiLogService;
import com.bravara.cloud.monitor.service.LogService;

/**
 * 应用通用组件提供类
 */
public class ApplicationCommon extends ApplicationComponents {
    public static LogService getLogService() {
        return ApplicationContextHold.getBean(LogService.class);
    }

    public static ApiLogService getApiLogService() {
        return ApplicationContextHold.getBean(ApiLogService.class);
    }
}

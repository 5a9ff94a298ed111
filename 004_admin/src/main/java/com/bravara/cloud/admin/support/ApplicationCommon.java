/*
 * Extends ApplicationComponents with a static getter that resolves the ApiMessageStreamClient bean
 * through ApplicationContextHold on every call, so the bean is not injected.
 */
package com.bravara.cloud.admin.support;

import com.bravara.cloud.admin.listener.ApiMessageStreamClient;
import com.bravara.cloud.config.annotation.ApplicationContextHold;
import com.bravara.cloud.core.ApplicationComponents;

public class ApplicationCommon extends ApplicationComponents {
    public static ApiMessageStreamClient getApiMessageStreamClient() {
        return ApplicationContextHold.getBean(ApiMessageStreamClient.class);
    }
}

/*
 * Contract for reacting to an ApiEventMessage by either refreshing or cancelling API routes.
 */
package com.bravara.cloud.service.api;

import com.bravara.cloud.dto.message.ApiEventMessage;

/**
 * api 路由刷新
 */
public interface IApiRoute {

    void refresh(ApiEventMessage message);

    void cancel(ApiEventMessage message);
}

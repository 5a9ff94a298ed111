/*
 * Contract pairing refresh and cancel for client APIs, each method taking one ApiEventMessage.
 */
package com.bravara.cloud.service.oauth2;

import com.bravara.cloud.dto.message.ApiEventMessage;

/**
 * client api 刷新与取消
 */
public interface IClientApi {

    void refresh(ApiEventMessage message);

    void cancel(ApiEventMessage message);
}

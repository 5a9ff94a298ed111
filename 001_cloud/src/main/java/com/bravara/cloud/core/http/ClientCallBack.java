package com.bravara.cloud.core.http;

/**
 * 请求回调
 */
public interface ClientCallBack {

    /**
     * Receives the response when the request completes.
     */
    void onSuccess(ClientResponse response);

    /**
     * Receives the exception when the request fails.
     */
    void onFailure(Exception ex);
}

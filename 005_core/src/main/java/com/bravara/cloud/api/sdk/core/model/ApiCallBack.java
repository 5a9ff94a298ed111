/*
 * Callback receiving either an API response or the exception from a failed call.
 */
package com.bravara.cloud.api.sdk.core.model;

/**
 * Api请求回调
 */
public interface ApiCallBack {
    void onSuccess(ApiResponse response);

    void onFailure(Exception e);
}

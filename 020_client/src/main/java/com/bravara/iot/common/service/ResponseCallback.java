/*
 * Receives either a result through onResponse or an error through onFailure.
 */
package com.bravara.iot.common.service;

public interface ResponseCallback<T> {
    void onResponse(T response);

    void onFailure(Throwable e);
}

/*
 * Callback contract with one method for a response and one for an exception.
 */
package com.bravara.cloud.kit.http;

public interface ClientCallBack {
    void onSuccess(ClientResponse response);

    void onFailure(Exception e);
}

/*
 * Defines a closeable HTTP client that subclasses set up in init, which the constructor calls.
 * Because init runs from the superclass constructor, subclass field initializers have not yet run
 * at that point. close delegates to shutdown, so try-with-resources shuts the client down.
 */
package com.bravara.cloud.api.sdk.core;

import com.bravara.cloud.api.sdk.core.model.ApiCallBack;
import com.bravara.cloud.api.sdk.core.model.ApiRequest;
import com.bravara.cloud.api.sdk.core.model.ApiResponse;
import com.bravara.cloud.api.sdk.core.model.BuilderParams;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.Future;

public abstract class HttpClient implements Closeable {
    public HttpClient(BuilderParams builderParams) {
        init(builderParams);
    }

    protected abstract void init(BuilderParams builderParams);

    public abstract ApiResponse syncInvoke(ApiRequest apiRequest) throws IOException;

    public abstract Future<ApiResponse> asyncInvoke(ApiRequest apiRequest, ApiCallBack callback);

    public abstract void shutdown();

    public void close() {
        shutdown();
    }
}

/*
 * Collects the app key and secret into a BuilderParams through fluent setters. build checks that
 * both are present, has the subclass construct the client, and registers that client in
 * BaseApiClient.instanceMap, so getApiInstance can return it later.
 */
package com.bravara.cloud.api.sdk.core;

import com.bravara.cloud.api.sdk.core.exception.SdkClientException;
import com.bravara.cloud.api.sdk.core.model.BuilderParams;

import org.springframework.util.StringUtils;

@SuppressWarnings({"unchecked", "unused"})
public abstract class BaseApiClientBuilder<Subclass extends BaseApiClientBuilder, TypeToBuild extends BaseApiClient> {
    private BuilderParams params = new BuilderParams();

    public BaseApiClientBuilder<Subclass, TypeToBuild> appKey(String appKey) {
        this.params.setAppKey(appKey);
        return this;
    }

    public BaseApiClientBuilder<Subclass, TypeToBuild> appSecret(String appSecret) {
        this.params.setAppSecret(appSecret);
        return this;
    }

    public final TypeToBuild build() {
        if (StringUtils.isEmpty(this.params.getAppKey()) || StringUtils.isEmpty(this.params.getAppSecret()))
            throw new SdkClientException("AppKey or appSecret must not be null");

        TypeToBuild apiClient = build(this.params);

        // Registering under the runtime class lets getApiInstance(clazz) find the client without a
        // builder.
        BaseApiClient.instanceMap.put(apiClient.getClass(), apiClient);
        return apiClient;
    }

    protected abstract TypeToBuild build(BuilderParams params);
}

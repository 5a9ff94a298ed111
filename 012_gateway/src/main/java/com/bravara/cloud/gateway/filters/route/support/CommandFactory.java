package com.bravara.cloud.gateway.filters.route.support;

import com.bravara.cloud.core.http.client.HttpResult;
import com.netflix.hystrix.HystrixExecutable;

/**
 * 网关抽象路由命令
 */
public interface CommandFactory extends HystrixExecutable<HttpResult> {
}

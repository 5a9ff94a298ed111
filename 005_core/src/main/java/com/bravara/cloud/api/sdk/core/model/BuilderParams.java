/*
 * Chained-setter SDK settings holding the app key and secret plus an executor. The executor is
 * transient, so it is skipped by serialization; each new instance starts with a one-thread pool.
 */
package com.bravara.cloud.api.sdk.core.model;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sdk配置信息
 */
@Data
@Accessors(chain = true)
public class BuilderParams implements Serializable {
    private static final long serialVersionUID = -1782712412240164169L;
    private String appKey;
    private String appSecret;
    private transient ExecutorService executorService = Executors.newFixedThreadPool(1);
}

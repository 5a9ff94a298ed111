/*
 * Holds connection timeouts, per-host and total connection limits, auto-retry count and redirect
 * flag, each with a default; Lombok supplies accessors.
 */
package com.bravara.cloud.kit.http;

import lombok.Data;

@Data
public class ConnectProperties {
    public static final int DEFAULT_MAX_AUTO_RETRIES = 0;

    private long connectTimeout = 2000;
    private long readTimeout = 5000;
    private long writeTimeout = 5000;
    private int maxConnectionsPerHost = 10;
    private int maxTotalConnections = 100;
    private int maxAutoRetries = DEFAULT_MAX_AUTO_RETRIES;
    private boolean followRedirects = false;
}

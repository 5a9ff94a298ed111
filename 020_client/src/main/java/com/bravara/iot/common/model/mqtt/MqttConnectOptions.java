package com.bravara.iot.common.model.mqtt;

import lombok.Data;

/**
 * Connection options of one MQTT client, bound under NettyProperties.mqtt. The custom TCP client
 * reads host, port, timeout and keepAliveInterval from it too.
 */
@Data
public class MqttConnectOptions {
    private String host;
    private int port;
    /**
     * Connect timeout in seconds, in both the MQTT bootstrap and the custom TCP bootstrap.
     */
    private int timeout;
    /**
     * Seconds; sent in CONNECT, and the writer-idle time after which PINGREQ goes out. 0 disables it.
     */
    private int keepAliveInterval;
    /**
     * Seconds between a lost or failed connection and the next attempt.
     */
    private int retryInterval;
    private int retryMaxAttempts;

    /**
     * Empty lets the broker assign one (MQTT 3.1.1, clean session only).
     */
    private String clientId = "";
    private String username;
    private String password;
    private boolean cleanSession = true;
}

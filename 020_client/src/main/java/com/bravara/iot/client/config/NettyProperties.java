/*
 * Holds server and client network settings as a Lombok data bean; this client reads workThread for
 * its event loop size and mqtt for host, port, timeouts and retries.
 */
package com.bravara.iot.client.config;

import com.bravara.iot.common.model.mqtt.MqttConnectOptions;

import lombok.Data;

/**
 * Netty Properties
 *
 */
@Data
public class NettyProperties {
    private String host;
    private int port;
    private int wsPort;
    private int bossThread;
    private int workThread = 4;
    private int backlog = 50;
    private boolean keepalive = true;
    private boolean ssl = false;
    private String keyStore;
    private String keyStorePassword;

    private MqttConnectOptions mqtt;
}

/*
 * Spring Boot binds configuration keys under the "rpc" prefix into these fields, giving defaults
 * for the registry connection, transport protocol, serializer and timing, with a nested block of
 * registry options.
 */
package com.bravara.cloud.rpc.config.properties;

import com.bravara.cloud.kit.serialize.Serializer;
import com.bravara.cloud.rpc.core.common.Protocol;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = RpcProperties.PREFIX)
public class RpcProperties {
    public static final String PREFIX = "rpc";
    /**
     * 30 * 1000 gives 30000; it is also the default for timeout.
     */
    public static final int RPC_TIMEOUT = 30 * 1000;
    public static final long ROLLBACK_CACHE_EXPIRE_TIME = 30 * 60;
    public static final int JOB_RETRY_ROLLBACK_PERIOD = 60;
    /**
     * Comma-separated host:port list, two entries by default.
     */
    private String zookeeper = "127.0.0.1:2181,127.0.0.1:2182";
    private String path = "/service";
    private String serverAddress;
    private Protocol protocol = Protocol.NETTY;
    private Serializer.Type serializer = Serializer.Type.JSON;
    private Integer timeout = RPC_TIMEOUT;
    private Integer interval = 3000;
    /**
     * No default, so this stays null unless rpc.registry keys are set.
     */
    private Registry registry;

    @Data
    public static class Registry {
        private String zookeeper;
        private boolean enable = false;
        private boolean consul = false;
        private boolean http = false;
        private int port = 7080;
        private int httpPort = 7070;
    }
}

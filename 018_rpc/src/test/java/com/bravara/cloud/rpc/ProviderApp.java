/*
 * The provider application the tests run in a separate JVM. It exports four RPC services. Echo
 * returns or fails with its argument. Stock and Pay are the two steps of a transaction with cancel
 * methods. Spare exists only to be removed from discovery. The services record their calls in one
 * static log that Stock.log() returns to the consumer.
 */
package com.bravara.cloud.rpc;

import com.bravara.cloud.rpc.config.annotation.EnableRpcAutoConfiguration;
import com.bravara.cloud.rpc.config.annotation.RpcService;
import com.bravara.cloud.rpc.core.common.context.RpcContext;
import com.bravara.cloud.rpc.transaction.annotation.Tx;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Data;
import lombok.experimental.Accessors;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.Import;

/**
 * The provider the tests start in a JVM of its own (RpcTests.Provider), with the services they call.
 */
@EnableAutoConfiguration
@EnableRpcAutoConfiguration
@Import({ProviderApp.Echo.class, ProviderApp.Stock.class, ProviderApp.Pay.class, ProviderApp.Spare.class})
public class ProviderApp {
    // One list for the whole provider JVM. It is copy-on-write, so log() can copy it while calls
    // add to it.
    static final List<String> LOG = new CopyOnWriteArrayList<>();

    public static void main(String[] args) {
        SpringApplication.run(ProviderApp.class, args);
    }

    public interface EchoApi {
        Message echo(Message message);

        void refresh(Message message);

        String fail(String message);

        String context(String key);
    }

    public interface StockApi {
        void reserve(String id);

        void unreserve(String id);

        List<String> log();
    }

    public interface PayApi {
        void pay(String id);

        void refund(String id);
    }

    // An enum field checks that each serializer carries enum constants.
    public enum Type {UPDATE, REMOVE}

    /**
     * Shaped like the services' event messages: an enum, a nested bean, a list, a map and a date.
     */
    @Data
    @Accessors(chain = true)
    public static class Message implements Serializable {
        private String id;
        private Type type;
        private Api api;
    }

    @Data
    @Accessors(chain = true)
    public static class Api implements Serializable {
        private String path;
        private int timeout;
        private Date created;
        private List<String> methods;
        private Map<String, String> headers;
    }

    @RpcService
    public static class Echo implements EchoApi {
        public Message echo(Message message) {
            // Returns its argument unchanged, so the round trip compares equal only if
            // serialization keeps every field of Message and Api.
            return message;
        }

        public void refresh(Message message) {
            // A void method, used to check that an empty result comes back without error.
            LOG.add("refresh:" + message.getId());
        }

        public String fail(String message) {
            // The message is what the consumer side is expected to see on the RpcServiceException
            // it gets.
            throw new IllegalStateException(message);
        }

        public String context(String key) {
            // Writes into the provider's RpcContext during the call.
            RpcContext.put("reply", "from provider");
            // Returns the value RpcContext holds under key while this call runs.
            return (String) RpcContext.get(key);
        }
    }

    @RpcService
    public static class Stock implements StockApi {
        /**
         * Names unreserve as the method that undoes a reserve for the same id.
         */
        @Tx(cancelMethod = "unreserve")
        public void reserve(String id) {
            LOG.add("reserve:" + id);
        }

        public void unreserve(String id) {
            LOG.add("unreserve:" + id);
        }

        public List<String> log() {
            // Returns a plain ArrayList snapshot rather than the live copy-on-write list.
            return new ArrayList<>(LOG);
        }
    }

    @RpcService
    public static class Pay implements PayApi {
        /**
         * Ids refunded once already, kept per service instance.
         */
        private final Set<String> tried = ConcurrentHashMap.newKeySet();

        @Tx(cancelMethod = "refund")
        public void pay(String id) {
            // Always fails, so any transaction that reaches pay fails there.
            throw new IllegalStateException("no funds");
        }

        /**
         * Fails the first time, so the cancel is parked for the rollback job.
         */
        public void refund(String id) {
            // add returns true only the first time. refund("o1") throws once, and the next
            // refund("o1") logs "refund:o1".
            if (tried.add(id)) throw new IllegalStateException("refund later");
            LOG.add("refund:" + id);
        }
    }

    /**
     * Exported as java.lang.Runnable: the service the discovery tests remove.
     */
    @RpcService
    public static class Spare implements Runnable {
        /**
         * Does nothing; only its registration under java.lang.Runnable matters.
         */
        public void run() {
        }
    }
}

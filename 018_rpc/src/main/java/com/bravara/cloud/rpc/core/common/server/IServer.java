/*
 * Base for RPC servers: start listens on a port with a serializer, and destroy shuts the server
 * down. Each instance gets its own single-thread executor, so its tasks run one at a time.
 */
package com.bravara.cloud.rpc.core.common.server;

import com.bravara.cloud.kit.serialize.Serializer;

import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * {@link IServer}Server interface
 */
public abstract class IServer {
    // Thread pool
    public final ThreadPoolTaskExecutor executor = singleThreadPoolTaskExecutor();

    /**
     * 线程隔离-单线程池
     *
     * @return ThreadPoolTaskExecutor
     */
    private ThreadPoolTaskExecutor singleThreadPoolTaskExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // A core and max size of one make tasks run one at a time in submission order.
        executor.setCorePoolSize(1);
        executor.setMaxPoolSize(1);
        executor.setKeepAliveSeconds(0);
        executor.setWaitForTasksToCompleteOnShutdown(true);
        executor.setThreadNamePrefix("AsyncTaskSingleExecutor-");
        // A rejected task runs on the submitting thread instead of being dropped.
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        executor.initialize();
        return executor;
    }

    public abstract void start(final int port, final Serializer serializer) throws Exception;

    public abstract void destroy() throws Exception;
}

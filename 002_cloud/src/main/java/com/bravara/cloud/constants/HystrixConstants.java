/*
 * Fixed Hystrix command and thread-pool settings held as public constants, grouped by thread pool,
 * circuit breaker, execution, fallback, metrics, request cache and collapser. Each rolling window
 * divides evenly into its buckets: the 10000 ms statistical window over 10 buckets gives 1000 ms
 * buckets, and the 60000 ms percentile window over 6 buckets gives 10000 ms buckets. Hystrix
 * rejects a window that its bucket count does not divide, so change window and bucket count
 * together.
 */
package com.bravara.cloud.constants;

public class HystrixConstants {

    /**
     * Threads kept in the pool; the pool may grow towards maximumSize under load.
     */
    public static final int coreSize = 50;
    public static final int maximumSize = 5000;
    /**
     * In Hystrix a max queue size of -1 means a direct hand-off with no queue, so a command is
     * rejected once every thread is busy.
     */
    public static final int maxQueueSize = -1;
    /**
     * Only takes effect once maxQueueSize is set to a positive number; with -1 the threshold of 5
     * is not used.
     */
    public static final int queueSizeRejectionThreshold = 5;

    /*circuitBreaker相关*/
    // 是否启用断路器
    public static final Boolean circuitBreakerEnabled = true;
    // 统计滚动的时间窗口
    public static final Integer metricsRollingStatisticalWindowInMilliseconds = 10000;
    // 统计窗口的Bucket的数量
    public static final Integer metricsRollingStatisticalWindowBuckets = 10;
    // 要在滚动窗口中触发断路器所需的最少请求数
    public static final Integer circuitBreakerRequestVolumeThreshold = 20;
    // 断路器被打开到再次检测是否恢复的等待时间
    public static final Integer circuitBreakerSleepWindowInMilliseconds = 5000;
    // 触发断路器的失败请求百分比
    public static final Integer circuitBreakerErrorThresholdPercentage = 50;
    // 强制断路器进入打开状态
    public static final boolean circuitBreakerForceOpen = false;
    // 强制断路器进入关闭状态
    public static final boolean circuitBreakerForceClosed = false;

    /*execution相关*/
    // 隔离时，使用信号量最大的请求数
    public static final Integer executionIsolationSemaphoreMaxConcurrentRequests = 10000;
    // 当使用线程隔离时，是否在线程池线程执行HystrixCommand.run()的线程运行超时时中断线程
    public static final Boolean executionIsolationThreadInterruptOnTimeout = true;
    // 当使用线程隔离时，HystrixCommand在future上调用cancel的行为
    public static final Boolean executionIsolationThreadInterruptOnFutureCancel = false;
    // 是否对run()方法启用超时行为
    public static final Boolean executionTimeoutEnabled = true;
    // run()方法将超时的时间
    public static final Integer executionTimeoutInMilliseconds = 10000;

    /*fallback相关*/
    // 是否启用fallback
    public static final Boolean fallbackEnabled = true;
    // fallback方法信号量隔离的最大并发请求数
    public static final Integer fallbackIsolationSemaphoreMaxConcurrentRequests = 500;

    /*metrics相关*/
    // 当启用时,会在滚动的时间窗口中维护执行时间的百分位数，将保持线程和信号量的执行和结果
    public static final Boolean metricsRollingPercentileEnabled = true;
    // 健康快照（Health-Snapshot）（用于计数成功百分比和错误百分比）的时间
    public static final Integer metricsHealthSnapshotIntervalInMilliseconds = 500;
    // 监控统计rolling percentile窗口中Bucket数量
    public static final Integer metricsRollingPercentileWindowBuckets = 6;
    // 计算metrics的滚动percentile时存储的执行次数
    public static final Integer metricsRollingPercentileBucketSize = 100;
    // 执行时间统计的滚动窗口（毫秒）
    public static final Integer metricsRollingPercentileWindowInMilliseconds = 60000;

    /*requestCache相关*/
    // 根据配置启用HystrixCommand的请求缓存
    public static final Boolean requestCacheEnabled = true;
    /**
     * Keeps the per-request log of executed commands.
     */
    public static final Boolean requestLogEnabled = true;

    /*collapser相关*/
    public static final Integer collapserTimerDelayInMilliseconds = 10;
    /**
     * A batch holds at most 10 requests, gathered within the 10 ms delay above.
     */
    public static final Integer collapserMaxRequestsInBatch = 10;

}

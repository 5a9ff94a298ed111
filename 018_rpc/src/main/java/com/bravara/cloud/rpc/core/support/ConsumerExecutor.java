/*
 * Client-side helpers. One picks a target address for a service, either one given by the caller or
 * one chosen by DiscoveryClient. The other replays compensating requests for the participants of
 * the current transaction held in TxContext. The single shared instance is created lazily and
 * fetches the DiscoveryClient bean from the Spring context on the first getInstance call, so that
 * call needs the context to be ready.
 */
package com.bravara.cloud.rpc.core.support;

import com.bravara.cloud.config.annotation.ApplicationContextHold;
import com.bravara.cloud.rpc.core.common.bean.RpcRequest;
import com.bravara.cloud.rpc.core.common.client.IClient;
import com.bravara.cloud.rpc.exception.RpcServiceException;
import com.bravara.cloud.rpc.registry.DiscoveryClient;
import com.bravara.cloud.rpc.transaction.bean.TxRequest;
import com.bravara.cloud.rpc.transaction.context.TxContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * Rpc service Consumer 执行者
 */
public class ConsumerExecutor {
    private static final Logger log = LoggerFactory.getLogger(ConsumerExecutor.class);
    /**
     * volatile is needed for double-checked locking, so that other threads never see a partly
     * constructed instance.
     */
    private static volatile ConsumerExecutor instance;

    private final DiscoveryClient discoveryClient;

    public ConsumerExecutor(DiscoveryClient discoveryClient) {
        this.discoveryClient = discoveryClient;
    }

    public static ConsumerExecutor getInstance() {
        // The second null check inside the lock stops two racing threads from each creating an
        // instance.
        if (instance == null) {
            synchronized (ConsumerExecutor.class) {
                if (instance == null) {
                    instance = new ConsumerExecutor(ApplicationContextHold.getBean(DiscoveryClient.class));
                }
            }
        }
        return instance;
    }

    /**
     * 迭代服务节点
     */
    public String choose(String targetAddress, String serviceName) {
        // 根据负载均衡策略获取一个服务节点
        if (!StringUtils.hasLength(targetAddress)) {
            // Discovery is used only when no address is given. For example, null or "" leads to a
            // discovery lookup, while a non-empty address is returned unchanged.
            targetAddress = discoveryClient.choose(serviceName);
            if (!StringUtils.hasLength(targetAddress)) {
                throw new RpcServiceException("No up servers available of ".concat(serviceName));
            }
        }
        return targetAddress;
    }

    /**
     * 回滚客户端本地事务
     */
    public static void rollbackService(RpcRequest request, IClient client) {
        // Participant requests are sent one at a time through the given client. A participant is
        // removed from the TxContext sub-records only when its call returns no error, so failed
        // ones are kept. saveRollback runs after all attempts, even when the list is empty.
        getRollbackRequest(request).stream()
                .peek(rpcRequest -> log.info("Rollback method [{}]", rpcRequest.fullMethodName()))
                .forEach(rpcRequest -> {
                    if (!client.invoke(rpcRequest).hasError()) {
                        TxContext.removeSub(rpcRequest.fullMethodName());
                    }
                });
        TxContext.saveRollback();
    }

    /**
     * 构建rollback请求
     *
     * @param request RpcRequest
     * @return List<RpcRequest>
     */
    private static List<RpcRequest> getRollbackRequest(RpcRequest request) {
        // Returns an empty list when there is no transaction or it has no participants. Each
        // participant builds its request using the original request as a base.
        return Optional.ofNullable(TxContext.getTx()).map(TxRequest::participants)
                .filter(CollectionUtils::isNotEmpty).map(participants
                        -> participants.stream()
                        .map(participant -> participant.toRpcRequest(request))
                        .collect(Collectors.toList())).orElse(new ArrayList<>());
    }
}

/*
 * Keeps the current distributed transaction request in the RPC context under one key, and stores
 * its participants in a Redis hash so they can be rolled back later. join and removeSub take the
 * request from getTx, change its participant list and put it back under the same key, so the
 * change is stored. They do nothing when no request is present, so start must come first.
 * saveRollback writes the participants to the hash, rollback reads back those whose class is
 * requested, and removeRollback deletes one entry by id.
 */
package com.bravara.cloud.rpc.transaction.context;

import com.bravara.cloud.cache.provider.RedisHashCache;
import com.bravara.cloud.config.annotation.ApplicationContextHold;
import com.bravara.cloud.kit.CastUtils;
import com.bravara.cloud.kit.ObjectKit;
import com.bravara.cloud.rpc.core.common.context.RpcContext;
import com.bravara.cloud.rpc.transaction.bean.Participant;
import com.bravara.cloud.rpc.transaction.bean.TxRequest;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TxContext extends RpcContext {
    private static final Logger log = LoggerFactory.getLogger(TxContext.class);
    private static final String TX_KEY = "tx";
    private static final String CACHE_TX_KEY = "bravara:tx:rollback";

    public static TxRequest getTx() {
        return ObjectKit.clone(get(TX_KEY), TxRequest.class);
    }

    public static void start(TxRequest request) {
        log.debug("Create the primary transaction {}", request.id());
        put(TX_KEY, request);
    }

    public static void join(Participant participant) {
        Optional.ofNullable(getTx()).ifPresent(txRequest -> {
            txRequest.participants().add(participant);
            log.debug("Join {} a branch transaction {}, there are {} branch transactions in total",
                    txRequest.id(), participant.id(), txRequest.participants().size());
            put(TX_KEY, txRequest);
        });
    }

    public static void removeSub(String cancelMethodName) {
        Optional.ofNullable(getTx()).ifPresent(txRequest -> {
            // Removes every participant whose cancelMethodName equals the argument; a null
            // argument throws as soon as one participant is tested.
            txRequest.participants().removeIf(participant -> cancelMethodName.equals(participant.cancelMethodName()));
            log.debug("There are {} branch transactions in total", txRequest.participants().size());
            put(TX_KEY, txRequest);
        });
    }

    public static void commit() {
        log.debug("Clear the primary transaction");
        // Only clears the context key; participants already written to Redis by saveRollback
        // remain.
        remove(TX_KEY);
    }

    public static void saveRollback() {
        // Acts only when a request exists with at least one participant; each participant becomes
        // a field of the CACHE_TX_KEY hash named by its id, so a repeated id overwrites, and
        // expireTime is passed in seconds.
        Optional.ofNullable(getTx())
                .filter(txRequest -> CollectionUtils.isNotEmpty(txRequest.participants()))
                .ifPresent(txRequest -> Optional.of(ApplicationContextHold.getBean(RedisHashCache.class)).ifPresent(redisHash -> {
                    log.debug("Cache failed rollback transactions");
                    txRequest.participants().forEach(participant -> redisHash.put(
                            CACHE_TX_KEY,
                            participant.id(),
                            participant,
                            txRequest.expireTime(),
                            TimeUnit.SECONDS));
                }));
    }

    public static List<Participant> rollback(Set<String> classNames) {
        List<Participant> participants = new ArrayList<>();
        // Walks every field of the hash; entries that read back as null, or whose className is not
        // in classNames, are skipped.
        Optional.of(ApplicationContextHold.getBean(RedisHashCache.class)).map(CastUtils::<RedisHashCache<Participant>>cast).ifPresent(
                redisHash -> redisHash.keys(CACHE_TX_KEY).forEach(key ->
                        Optional.ofNullable(redisHash.get(CACHE_TX_KEY, key, Participant.class))
                                .filter(participant -> classNames.contains(participant.className()))
                                .ifPresent(participants::add))
        );
        if (CollectionUtils.isNotEmpty(participants)) {
            log.debug("Gets {} pending rollback transactions", participants.size());
        }
        // Sorts by id as strings, so "10" comes before "9".
        return participants.stream().sorted(Comparator.comparing(Participant::id)).collect(Collectors.toList());
    }

    public static void removeRollback(String id) {
        // Deletes just the one field for this id from the shared hash.
        Optional.of(ApplicationContextHold.getBean(RedisHashCache.class))
                .ifPresent(redisHash -> redisHash.remove(CACHE_TX_KEY, id));
    }
}

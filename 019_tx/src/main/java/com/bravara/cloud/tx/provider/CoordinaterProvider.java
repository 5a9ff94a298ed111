/*
 * Drives the confirm and cancel phases of a TCC transaction by calling every participant's URL
 * over HTTP in parallel, with PUT to confirm and DELETE to cancel. invoke runs one task per
 * participant on a pool sized to the participant count. It records each participant's status from
 * its response, where 204 means CONFIRMED and anything else CANCEL, and it waits for every task
 * before returning the responses. When confirm sees any non-204 answer, it publishes the request
 * with those updated statuses to the CANCEL topic over MQTT.
 */
package com.bravara.cloud.tx.provider;

import com.bravara.cloud.core.ApplicationComponents;
import com.bravara.cloud.core.http.OKHttpClient;
import com.bravara.cloud.dto.tcc.Participant;
import com.bravara.cloud.dto.tcc.TccRequest;
import com.bravara.cloud.dto.tcc.TccStatus;
import com.bravara.cloud.kit.http.ClientRequest;
import com.bravara.cloud.kit.http.ClientResponse;
import com.bravara.cloud.kit.json.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;

/**
 * <p>
 * Coordinater Service
 * TCC transaction coordinator
 * </p>
 */
@Component
public class CoordinaterProvider {
    private static final Logger log = LoggerFactory.getLogger(CoordinaterProvider.class);

    private static Map<String, String> jsonHeader() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", MediaType.APPLICATION_JSON_UTF8.toString());
        headers.put("Content-Type", MediaType.APPLICATION_JSON_UTF8.toString());
        return headers;
    }

    private static Map<String, String> participantHeader(Participant participant) {
        // A participant's own headers are sent as they are when non-empty; the JSON defaults are
        // used only when it has none, and the two are never merged.
        return MapUtils.isEmpty(participant.getHeaders()) ? jsonHeader() : participant.getHeaders();
    }


    /**
     * 调用参与方事务相关接口
     *
     * @param participants 参与方
     * @param httpMethod   请求方式
     * @return {@link ClientResponse}
     */
    private List<ClientResponse> invoke(List<Participant> participants, HttpMethod httpMethod) {
        // Synchronized because completion callbacks on pool threads add to it concurrently; a null
        // or empty participant list returns this empty list before any pool is created.
        List<ClientResponse> httpResults = Collections.synchronizedList(new ArrayList<>());
        if (CollectionUtils.isEmpty(participants)) return httpResults;

        AtomicInteger latch = new AtomicInteger(participants.size());
        // One thread per participant, so all requests run at once; for example, three participants
        // get a three-thread pool. A new pool is built on each call and shut down below.
        ExecutorService pool = Executors.newFixedThreadPool(participants.size());

        log.debug("{} {} requests", httpMethod, latch.get());

        // A request that throws becomes an error response instead of a failed future, so each
        // participant still gets a status and a result entry.
        CompletableFuture[] tasks =
                participants.stream()
                        .map(participant -> CompletableFuture
                                .supplyAsync(() -> OKHttpClient.getInstance().invoke(new ClientRequest()
                                        .method(httpMethod)
                                        .headers(participantHeader(participant))
                                        .path(participant.getUrl())), pool)
                                .exceptionally(t -> ClientResponse.error("Request for '" + participant.getUrl() + "' occurrence error"))
                                .thenAccept(result -> {
                                    // Only 204 No Content counts as success; any other code,
                                    // including an error response, marks the participant CANCEL.
                                    if (result.getStatusCode() == HttpStatus.NO_CONTENT.value()) {
                                        participant.setStatus(TccStatus.CONFIRMED);
                                    } else {
                                        participant.setStatus(TccStatus.CANCEL);
                                    }
                                    httpResults.add(result);
                                })
                                .thenRun(latch::getAndDecrement))
                        .toArray(CompletableFuture[]::new);

        try {
            // Blocks until every participant's task has finished; the finally block shuts the pool
            // down even if join throws.
            CompletableFuture.allOf(tasks).join();
        } finally {
            pool.shutdown();
        }

        return httpResults;
    }

    public void confirm(TccRequest request) {
        // The PUT round's responses; a single response other than 204 is enough to trigger a
        // rollback.
        boolean anyMatch = invoke(request.getParticipants(), HttpMethod.PUT).stream()
                .anyMatch(result -> result.getStatusCode() != HttpStatus.NO_CONTENT.value());

        if (anyMatch) {
            log.debug("Transaction rollback with transaction id: {}", request.getId());
            // The request is serialized after invoke has set each participant's status, so
            // consumers of the CANCEL topic can see which participants failed.
            ApplicationComponents.getMqttClient().publish(TccRequest.topic(TccStatus.CANCEL), JSON.obj2json(request), 2);
        }
    }

    /**
     * 声明取消阶段
     */
    public void cancel(TccRequest request) {
        log.debug("Cancel stage with transaction id: {}", request.getId());
        // The DELETE responses are discarded, but invoke still updates each participant's status
        // from them.
        invoke(request.getParticipants(), HttpMethod.DELETE);
    }
}

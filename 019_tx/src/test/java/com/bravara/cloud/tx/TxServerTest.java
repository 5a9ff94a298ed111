/*
 * Boots TxServer on a random port, publishes TCC requests through its MQTT client and watches
 * three outputs. The first is the confirm and cancel calls on the spied coordinator, which are
 * queued only after the real method returns. The second is cancel requests relayed back by the
 * broker, collected by Published. The third is calls on the spied TccController, whose /tx
 * endpoints act as participants. Several tests rely on requests being handled in the order they
 * were published.
 */
package com.bravara.cloud.tx;

import com.bravara.cloud.dto.tcc.Participant;
import com.bravara.cloud.dto.tcc.TccRequest;
import com.bravara.cloud.dto.tcc.TccStatus;
import com.bravara.cloud.kit.json.JSON;
import com.bravara.cloud.tx.provider.CoordinaterProvider;
import com.bravara.cloud.tx.web.controller.TccController;
import com.bravara.iot.client.MqttClient;
import com.bravara.iot.client.config.annotation.MqttListener;
import com.bravara.iot.client.service.MqttCallback;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.stubbing.Answer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.context.annotation.Import;

import static com.bravara.cloud.dto.tcc.TccStatus.CANCEL;
import static com.bravara.cloud.dto.tcc.TccStatus.CONFIRMED;
import static com.bravara.cloud.dto.tcc.TccStatus.TRY;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

/**
 * The started TxServer against mosquitto on 127.0.0.1:1883 (and RabbitMQ for its bus); requests are published
 * through its own MQTT client, and its demo participants (TccController) answer the calls.
 */
@SpringBootTest(classes = TxServer.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@Import(TxServerTest.Published.class)
class TxServerTest {
    /** What reaches the broker on the cancel topic. */
    @MqttListener(topic = "/cloud/tx/tcc/#")
    static class Published extends MqttCallback {
        /**
         * Filled on the MQTT client's thread; a blocking queue lets the test poll it with a
         * timeout.
         */
        final BlockingQueue<TccRequest> cancels = new LinkedBlockingQueue<>();

        @Override
        protected void messageArrived(String topic, String payload) {
            // Only the cancel topic is kept, so TRY or confirm traffic under the same wildcard
            // never lands in this queue.
            if (TccRequest.topic(CANCEL).equals(topic)) cancels.add(JSON.json2pojo(payload, TccRequest.class));
        }

        @Override
        protected void exceptionCaught(Throwable cause) {
        }
    }

    @LocalServerPort
    int port;
    @Autowired
    MqttClient mqttClient;
    @Autowired
    Published published;
    @SpyBean
    CoordinaterProvider coordinater;
    @SpyBean
    TccController participants;
    /**
     * Filled with the request each confirm or cancel finished with; tests poll them with a 10 s
     * timeout.
     */
    final BlockingQueue<TccRequest> confirmed = new LinkedBlockingQueue<>(), cancelled = new LinkedBlockingQueue<>();

    @BeforeEach
    void recordFinishedStages() {
        // Published is a single bean shared by all tests, so its queue is emptied to keep an
        // earlier test's cancel from satisfying this test's poll.
        published.cancels.clear();
        // The doAnswer form stubs the spy without calling the real confirm while stubbing.
        doAnswer(finished(confirmed)).when(coordinater).confirm(any());
        doAnswer(finished(cancelled)).when(coordinater).cancel(any());
    }

    /**
     * Runs the real method first and queues the argument only if it returned; if the real method
     * throws, nothing is queued. The queued object is the one passed in, so statuses read later
     * show any changes the real method made to it.
     */
    static Answer<Void> finished(BlockingQueue<TccRequest> queue) {
        return invocation -> {
            invocation.callRealMethod();
            queue.add(invocation.getArgument(0));
            return null;
        };
    }

    Participant participant(String path, TccStatus status, long expiresIn) {
        String url = path.startsWith("http") ? path : "http://127.0.0.1:" + port + path;
        // expiresIn is relative to now: 60_000 gives a deadline one minute ahead, while -60_000
        // gives one already a minute past, i.e. expired.
        return new Participant().setUrl(url).setStatus(status).setExpiredDate(new Date(System.currentTimeMillis() + expiresIn));
    }

    void publish(TccStatus stage, long id, Participant... participants) {
        // Published with QoS 1 on the topic of the given stage.
        mqttClient.publish(TccRequest.topic(stage), JSON.obj2json(new TccRequest().setId(id).setParticipants(Arrays.asList(participants))), 1);
    }

    static List<TccStatus> statuses(TccRequest request) {
        return request.getParticipants().stream().map(Participant::getStatus).collect(Collectors.toList());
    }

    @Test
    void tryConfirmsEveryParticipant() throws Exception {
        // Both participants use the same action1 endpoint, so action1 must run twice and no cancel
        // may be published.
        publish(TRY, 1, participant("/tx/action1", TRY, 60_000), participant("/tx/action1", TRY, 60_000));

        assertEquals(Arrays.asList(CONFIRMED, CONFIRMED), statuses(confirmed.poll(10, SECONDS)));
        verify(participants, times(2)).action1();
        assertEquals(0, published.cancels.size());
    }

    @Test
    void aFailedConfirmPublishesTheCancelAndEveryParticipantIsDeleted() throws Exception {
        // The expected statuses, CONFIRMED then CANCEL, mean action1 was confirmed and action2 was
        // not. The whole request is then cancelled, and both rollbacks run.
        publish(TRY, 2, participant("/tx/action1", TRY, 60_000), participant("/tx/action2", TRY, 60_000));

        TccRequest cancel = published.cancels.poll(10, SECONDS);
        assertEquals(2, cancel.getId());
        assertEquals(Arrays.asList(CONFIRMED, CANCEL), statuses(cancel));
        assertEquals(2, cancelled.poll(10, SECONDS).getId());
        verify(participants).action1Rollback();
        verify(participants).action2Rollback();
    }

    @Test
    void expiredParticipantsAreSkippedInTheChecks() throws Exception {
        // expired and already cancelled: it does not stop the confirm, and after its failed PUT it does not start a cancel
        publish(TRY, 3, participant("/tx/action1", TRY, 60_000), participant("/tx/action2", CANCEL, -60_000));
        assertEquals(Arrays.asList(CONFIRMED, CANCEL), statuses(confirmed.poll(10, SECONDS)));
        assertEquals(3, published.cancels.poll(10, SECONDS).getId());

        publish(CANCEL, 4, participant("/tx/action1", CANCEL, 60_000)); // handled after request 3's cancel
        assertEquals(4, cancelled.poll(10, SECONDS).getId());
        // The expired participant that was already cancelled is never rolled back, even by request
        // 3's cancel.
        verify(participants, times(0)).action2Rollback();
    }

    @Test
    void aLiveParticipantNotInTryStopsTheConfirm() throws Exception {
        // The second participant is live but already CONFIRMED, so request 5 must not be
        // confirmed. Polling for id 6 checks that the first confirmed request is 6, and that
        // action1 ran once, for request 6 only.
        publish(TRY, 5, participant("/tx/action1", TRY, 60_000), participant("/tx/action1", CONFIRMED, 60_000));
        publish(TRY, 6, participant("/tx/action1", TRY, 60_000)); // handled after request 5

        assertEquals(6, confirmed.poll(10, SECONDS).getId());
        verify(participants, times(1)).action1();
    }

    @Test
    void aParticipantThatDoesNotAnswerIsCancelled() throws Exception {
        // Port 1 on localhost stands for a participant that does not answer; its confirm fails, so
        // the request is cancelled and the reachable participant's rollback runs.
        publish(TRY, 7, participant("/tx/action1", TRY, 60_000), participant("http://127.0.0.1:1/tx/action1", TRY, 60_000));

        assertEquals(Arrays.asList(CONFIRMED, CANCEL), statuses(published.cancels.poll(10, SECONDS)));
        assertEquals(7, cancelled.poll(10, SECONDS).getId());
        verify(participants).action1Rollback();
    }
}

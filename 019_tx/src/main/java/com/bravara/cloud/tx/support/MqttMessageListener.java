/*
 * Receives TCC messages on every topic under /cloud/tx/tcc/ and routes them to the coordinator by
 * topic. A message on the TRY topic leads to confirm only if every participant passing the
 * expiry-date filter is still in TRY status. A message on the CANCEL topic leads to cancel if any
 * such participant is marked CANCEL. The CANCEL message that the coordinator's confirm publishes
 * arrives back here and is handled by the cancel branch.
 */
package com.bravara.cloud.tx.support;

import com.bravara.cloud.dto.tcc.TccRequest;
import com.bravara.cloud.dto.tcc.TccStatus;
import com.bravara.cloud.kit.DateKit;
import com.bravara.cloud.kit.json.JSON;
import com.bravara.cloud.tx.provider.CoordinaterProvider;
import com.bravara.iot.client.config.annotation.MqttListener;
import com.bravara.iot.client.service.MqttCallback;

import java.util.Date;
import java.util.Optional;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * <p>
 * Mqtt消息监听器
 * </p>
 */
@Component
@MqttListener(topic = "/cloud/tx/tcc/#")
public class MqttMessageListener extends MqttCallback {
    private static final Logger log = LoggerFactory.getLogger(MqttMessageListener.class);

    @Resource
    private CoordinaterProvider tccService;

    /**
     * 处理提交阶段
     */
    private void handleConfirm(TccRequest request) {
        // allMatch is true on an empty stream, so a request whose participants are all filtered
        // out still goes to confirm.
        boolean allMatch =
                request.getParticipants()
                        .stream()
                        .filter(participant -> DateKit.compareOfDiff(participant.getExpiredDate(), new Date()) >= 0L)
                        .allMatch(participant -> participant.getStatus().equals(TccStatus.TRY));

        if (allMatch) {
            tccService.confirm(request);
        }
    }

    /**
     * 处理取消阶段
     */
    private void handleCancel(TccRequest request) {
        // anyMatch is false on an empty stream, so nothing is cancelled when no participant passes
        // the date filter.
        boolean anyMatch =
                request.getParticipants()
                        .stream()
                        .filter(participant -> DateKit.compareOfDiff(participant.getExpiredDate(), new Date()) >= 0L)
                        .anyMatch(participant -> participant.getStatus().equals(TccStatus.CANCEL));

        if (anyMatch) {
            tccService.cancel(request);
        }
    }

    public void messageArrived(String topic, String message) {
        log.debug(">>> received topic: {} of message: {}", topic, message);

        // A message that parses to null is dropped silently, and topics other than TRY and CANCEL
        // are ignored.
        Optional.ofNullable(JSON.json2pojo(message, TccRequest.class))
                .ifPresent(request -> {
                    if (TccRequest.topic(TccStatus.TRY).equals(topic)) {
                        handleConfirm(request);
                    } else if (TccRequest.topic(TccStatus.CANCEL).equals(topic)) {
                        handleCancel(request);
                    }
                });
    }

    public void exceptionCaught(Throwable cause) {
        log.debug(">>> failure", cause);
    }
}

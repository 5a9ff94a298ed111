/*
 * Carries a TCC transaction's business id and its participant list, turns itself into a Spring
 * message whose payload is the JSON string of the whole object, and builds the topic names that
 * share one prefix.
 */
package com.bravara.cloud.dto.tcc;

import com.bravara.cloud.kit.json.JSON;
import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;

/**
 * TCC 事务协议请求实体
 */
@Data
@Accessors(chain = true)
public class TccRequest implements Serializable {
    private static final long serialVersionUID = 3721580645655868196L;
    private static final String TOPIC_TCC_PREFIX = "/cloud/tx/tcc";
    /**
     * TOPIC_TCC is the prefix followed by "/#", while topic() adds a status level under the same
     * prefix.
     */
    public static final String TOPIC_TCC = TOPIC_TCC_PREFIX + "/#";

    private long id; // 业务唯一编码
    private List<Participant> participants = new ArrayList<>(); // 业务参与方列表

    public Message<String> toMessage() {
        return MessageBuilder.withPayload(JSON.obj2json(this)).build();
    }

    public static String topic(TccStatus status) {
        // Uses the lowercased enum name, so TRY gives "/cloud/tx/tcc/try".
        return TOPIC_TCC_PREFIX + "/" + status.name().toLowerCase();
    }
}

package com.bravara.cloud.dto.apis;

import com.bravara.cloud.domain.enums.LogStatus;
import com.bravara.cloud.domain.enums.LogType;
import com.bravara.cloud.domain.enums.Stage;
import com.bravara.cloud.kit.json.JSON;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.springframework.http.HttpMethod;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageBuilder;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 接口调用日志, duration 单位微秒
 */
@Data
@Accessors(chain = true)
public class ApiLogDTO implements Serializable {
    private static final long serialVersionUID = -1183440215245457419L;

    private String traceId;
    private String kind;
    private long duration;
    private String apiId;
    private String owner;
    private Stage stage;
    private String path;
    private HttpMethod httpMethod;
    private boolean success;
    private String message;
    private LogStatus status;
    private LogType type;
    private Map<String, String> tags = new HashMap<>();

    /**
     * The alarm SMS and mail read the call's http.path and http.method tags; a log that carries no
     * such tags gives its path and httpMethod under those names.
     */
    public Map<String, String> getTags() {
        if (path != null) tags.putIfAbsent("http.path", path);
        if (httpMethod != null) tags.putIfAbsent("http.method", httpMethod.name());
        return tags;
    }

    public Message<String> toMessage() {
        return MessageBuilder.withPayload(JSON.obj2json(this)).build();
    }
}

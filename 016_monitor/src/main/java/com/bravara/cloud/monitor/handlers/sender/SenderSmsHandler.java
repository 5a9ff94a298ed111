/*
 * Delivers an alarm as an SMS by calling a configured HTTP endpoint with GET query parameters.
 * Endpoint, app id, secret key and subject prefix are read from system configuration on every
 * call, and the request carries an MD5 signature. Only the HTTP call is guarded: errors while
 * building parameters propagate to the caller, while send failures are only logged.
 */
package com.bravara.cloud.monitor.handlers.sender;

import com.bravara.cloud.core.handler.BaseHandler;
import com.bravara.cloud.core.http.OKHttpClient;
import com.bravara.cloud.dto.message.SendMessage;
import com.bravara.cloud.helpers.SystemConfigHelper;
import com.bravara.cloud.kit.DateKit;
import com.bravara.cloud.kit.http.ClientRequest;
import com.bravara.cloud.kit.http.ClientResponse;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;

@Component
public class SenderSmsHandler extends BaseHandler {
    private static final Logger log = LoggerFactory.getLogger(SenderSmsHandler.class);

    public SenderSmsHandler() {
        // Registers under SEND_SMS, the type that MonitorAlarmFactory.sendHandler uses to route
        // SMS messages.
        super(Type.SEND_SMS);
    }

    @Override
    public void handle(Object message) {
        SendMessage sendMessage = (SendMessage) message;
        String requestUrl = SystemConfigHelper.get("sms.addr");
        String appId = SystemConfigHelper.get("sms.appid");
        String secretkey = SystemConfigHelper.get("sms.secretkey");
        String subjectPrex = SystemConfigHelper.get("sms.subject");
        String timestamp = DateKit.format(new Date(), "yyyyMMddHHmmss");

        Map<String, String> params = new HashMap<>();
        params.put("appId", appId);
        params.put("timestamp", timestamp);
        // The sign is the hex MD5 of appId, secret key and timestamp concatenated in that order,
        // and the timestamp sent alongside is the same value that was hashed.
        params.put("sign", DigestUtils.md5Hex(appId + secretkey + timestamp));
        // Recipients become one comma list, so {"a","b"} is sent as "a,b".
        params.put("mobiles", String.join(",", Lists.newArrayList(sendMessage.getTo())));
        params.put("content", subjectPrex + sendMessage.getContent() +
                ", 请求: " + sendMessage.getTags().get("http.method") + " " + sendMessage.getTags().get("http.path"));

        try {
            ClientResponse response = OKHttpClient.getInstance().invoke(
                    new ClientRequest().method(HttpMethod.GET).path(requestUrl).queries(params));
            log.debug(">>> sms has been send, returns the result: {}", response.getResponseBody());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }
}

/*
 * Shared base for the alarm handlers. Subclasses pick a strategy or template and call the
 * protected pipeline, which checks a Redis rate counter, takes a global Redis lock, optionally
 * publishes an in-app message, stores an alarm log and hands SMS and email messages to the handler
 * context. Each subclass instance builds its own token provider and lock over the injected
 * RedisTemplate.
 */
package com.bravara.cloud.monitor.handlers.stream;

import com.bravara.cloud.cache.enums.IntervalUnit;
import com.bravara.cloud.cache.provider.RedisLock;
import com.bravara.cloud.cache.provider.RedisTokenProvider;
import com.bravara.cloud.core.context.HandlerContext;
import com.bravara.cloud.core.handler.BaseHandler;
import com.bravara.cloud.domain.api.BaseStrategy;
import com.bravara.cloud.domain.enums.LogStatus;
import com.bravara.cloud.domain.enums.LogType;
import com.bravara.cloud.domain.enums.MsgType;
import com.bravara.cloud.dto.apis.ApiLogDTO;
import com.bravara.cloud.dto.message.SendMessage;
import com.bravara.cloud.helpers.MessageHelper;
import com.bravara.cloud.helpers.MonitorAlarmHelper;
import com.bravara.cloud.helpers.SystemConfigHelper;
import com.bravara.cloud.kit.DateKit;
import com.bravara.cloud.kit.reflection.BeanConvertKit;
import com.bravara.cloud.monitor.domain.ApiLog;
import com.bravara.cloud.monitor.handlers.sender.SenderSmsHandler;
import com.bravara.cloud.monitor.support.ApplicationCommon;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.util.StringUtils;

public abstract class MonitorAlarmFactory extends BaseHandler {
    /**
     * The one lock every alarm handler takes while it logs and sends an alarm.
     */
    protected static final String ALARM_LOCK_KEY = "bravara:monitor:alarm:lock";
    protected final RedisTokenProvider redisToken;
    protected final RedisLock redisLock;

    public MonitorAlarmFactory(Type type, RedisTemplate<String, String> redisTemplate) {
        super(type);
        // A fresh SenderSmsHandler instance, separate from the Spring component, is attached
        // through the base class filter.
        super.filter(new SenderSmsHandler());
        this.redisToken = new RedisTokenProvider(redisTemplate);
        this.redisLock = new RedisLock(redisTemplate);
    }

    /**
     * The key names a counter per alarm kind, API and strategy. apiLimit and frequency are passed
     * with a minute interval unit, and nothing happens unless the token provider reports the limit
     * reached.
     */
    protected void handle(String key, BaseStrategy strategy, ApiLogDTO traceMessage) {
        if (redisToken.isLimit(key, strategy.getApiLimit(), strategy.getFrequency(), IntervalUnit.MINUTES)) {
            // One lock key is shared by every alarm handler, including MonitorAlarmHandler. If
            // another holder has the lock, this alarm is dropped rather than queued. The lock is
            // released once the alarm is logged and sent.
            String lockValue = redisLock.getLockValue(60L);
            if (!redisLock.lock(ALARM_LOCK_KEY, lockValue)) return;
            try {
                redisToken.reset();
                // Publishing a message depends on the strategy's push flag, while logging and
                // sending always happen once the lock is held.
                if (strategy.isPush())
                    MessageHelper.publish(MsgType.ALARM, strategy.getName(), traceMessage.getOwner(), strategy.getDescription(), traceMessage.getApiId(), 1);
                saveLog(traceMessage, strategy.getDescription());
                sendHandler(
                        MonitorAlarmHelper.getLevelV(strategy.getLevel()),
                        strategy.getSms(), strategy.getEmail(),
                        MonitorAlarmHelper.getLevelHtml(strategy.getLevel()),
                        strategy.getDescription(), traceMessage.getTags());
            } finally {
                redisLock.unlock(ALARM_LOCK_KEY, lockValue);
            }
        }
    }

    /**
     * Copies the trace into an ApiLog marked ALARM with status NOTIFIED. A list of alarm texts is
     * joined with commas, so ["a","b"] becomes "a,b"; anything else is cast to String. A null
     * conversion skips saving.
     */
    protected void saveLog(ApiLogDTO message, Object alarm) {
        Optional.ofNullable(BeanConvertKit.convert(message, ApiLog.class)).ifPresent(apiLog ->
                ApplicationCommon.getApiLogService().save(apiLog
                        .setType(LogType.ALARM)
                        .setStatus(LogStatus.NOTIFIED)
                        .setMessage(alarm instanceof List ? String.join(",", (List) alarm) : (String) alarm)
                ));
    }

    /**
     * The subject is the sms.subject setting, then the level, then the current time. The same
     * message object serves both channels: the email branch overwrites the SMS recipients and
     * content and prefixes the level HTML. Split with limit -1 keeps empty entries, so "a,,b"
     * yields three recipients.
     */
    protected void sendHandler(String level, String sms, String email, String html, String content, Map<String, String> tags) {
        SendMessage message = new SendMessage()
                .setSubject(SystemConfigHelper.get("sms.subject") + level + " - " + DateKit.now())
                .setTags(tags);
        if (StringUtils.hasText(sms)) {
            message.setTo(sms.split(",", -1));
            message.setContent(content);
            HandlerContext.getHandler().proceed(Type.SEND_SMS, message);
        }
        if (StringUtils.hasText(email)) {
            message.setTo(email.split(",", -1));
            message.setContent(html + content);
            HandlerContext.getHandler().proceed(Type.SEND_EMAIL, message);
        }
    }
}

/*
 * Consumes two inbound stream channels declared by the nested binding interface. Each API log
 * message goes to three alarm handler types in turn (exception, timeout, monitor) through the
 * shared handler context. Each system log message is converted into a Log document, given a new id
 * and saved through the static log service accessor. The listener annotations and the @Input
 * bindings must use the same channel names, so both refer to the interface constants.
 */
package com.bravara.cloud.monitor.listenter;

import com.bravara.cloud.core.context.HandlerContext;
import com.bravara.cloud.core.handler.BaseHandler;
import com.bravara.cloud.dto.apis.ApiLogDTO;
import com.bravara.cloud.dto.message.LogMessage;
import com.bravara.cloud.kit.IdGenerator;
import com.bravara.cloud.kit.reflection.BeanConvertKit;
import com.bravara.cloud.monitor.domain.Log;
import com.bravara.cloud.monitor.support.ApplicationCommon;

import java.util.Optional;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.annotation.EnableBinding;
import org.springframework.cloud.stream.annotation.Input;
import org.springframework.cloud.stream.annotation.StreamListener;
import org.springframework.messaging.SubscribableChannel;

/**
 * Stream队列监听分发
 */
@EnableBinding(ApiLogStreamListener.LogInputProcessor.class)
public class ApiLogStreamListener {
    private static final Logger log = LoggerFactory.getLogger(ApiLogStreamListener.class);
    @Resource
    private IdGenerator idGenerator;

    @StreamListener(LogInputProcessor.API_LOG_INPUT)
    public void apiLogStreamInput(ApiLogDTO message) {
        log.debug(">>>>>> Receive {} message", message.getType());
        // The three proceed calls run in this fixed order on the same message, and each call
        // fetches the handler from the context again.
        HandlerContext.getHandler().proceed(BaseHandler.Type.ALARM_EXCEPTION, message);
        HandlerContext.getHandler().proceed(BaseHandler.Type.ALARM_TIMEOUT, message);
        HandlerContext.getHandler().proceed(BaseHandler.Type.ALARM_MONITOR, message);
    }

    @StreamListener(LogInputProcessor.LOG_INPUT)
    public void logStreamInput(LogMessage message) {
        log.debug(">>>>>> Receive system log message created by {}", message.getUser());
        // If conversion returns null, the message is dropped with no save. Otherwise the id is set
        // on the Log before save, so every stored log gets a generated id. The lambda parameter
        // named log hides the logger field inside this block.
        Optional.ofNullable(BeanConvertKit.convert(message, Log.class)).ifPresent(log ->
                ApplicationCommon.getLogService().save(log.setId(idGenerator.nextId())));
    }

    /**
     * Input Bindings
     */
    public interface LogInputProcessor {
        String API_LOG_INPUT = "apiLogStreamInput";
        String LOG_INPUT = "logStreamInput";

        /**
         * 输入流接口定义
         */
        @Input(API_LOG_INPUT)
        SubscribableChannel apiLogStreamInput();

        /**
         * 输入流接口定义
         */
        @Input(LOG_INPUT)
        SubscribableChannel logStreamInput();
    }
}

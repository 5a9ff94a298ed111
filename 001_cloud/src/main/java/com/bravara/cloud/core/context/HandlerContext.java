/*
 * Builds one static handler chain from the Spring context. When the context is injected, every
 * IBaseHandler bean that is also a BaseHandler is registered: the first becomes the chain head
 * returned by getHandler, and each registered handler, the head included, is added to the head's
 * filter list. Callers dispatch through the head's proceed method.
 */
package com.bravara.cloud.core.context;

import com.bravara.cloud.core.handler.BaseHandler;
import com.bravara.cloud.core.handler.IBaseHandler;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.lang.NonNull;

/**
 * 处理器上下文，第一个处理器作为链头，所有处理器注册到其过滤链中
 */
public class HandlerContext implements ApplicationContextAware {
    private static final Logger log = LoggerFactory.getLogger(HandlerContext.class);
    
    /**
     * Chain head shared by the whole application; it stays null until setApplicationContext has
     * run and found at least one BaseHandler bean.
     */
    private static BaseHandler handler;

    public static BaseHandler getHandler() {
        return handler;
    }

    @Override
    public void setApplicationContext(@NonNull ApplicationContext applicationContext) throws BeansException {
        // 初始化
        Optional.of(applicationContext.getBeansOfType(IBaseHandler.class))
                .map(Map::values)
                .ifPresent(HandlerContext::initHandler);
    }

    private static void initHandler(Collection<IBaseHandler> beans) {
        log.info("{} handlers have been detected", beans.size());
        
        // Counts successful registrations. While it is zero the current bean becomes head, so if a
        // bean's registration throws, the counter stays at zero and the next bean is taken as
        // head.
        AtomicInteger latch = new AtomicInteger();
        beans.stream()
                .filter(bean -> BaseHandler.class.isAssignableFrom(bean.getClass()))
                .forEach(bean -> {
                    log.info("Registering handler with {}", bean.getClass().getSimpleName());
                    try {
                        BaseHandler baseHandler = (BaseHandler) bean;
                        if (latch.get() == 0) {
                            handler = baseHandler;
                        }
                        handler.filter(baseHandler);
                        latch.getAndIncrement();
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                });
    }
}

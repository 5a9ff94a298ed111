/*
 * Keeps a static registry from event name to its listeners. When the context is injected, each
 * bean annotated with EnableEvent that implements IEvent is bound under the name in its
 * annotation's value. trigger then calls every listener bound to that name in registration order,
 * passing source and params. bind, unbind and trigger synchronize on the instance, and destroy
 * empties the registry.
 */
package com.bravara.cloud.core.event.support;

import com.bravara.cloud.core.event.IEvent;
import com.bravara.cloud.core.event.annotation.EnableEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.lang.NonNull;

/**
 * Event管理器
 */
public class EventManagerContext implements ApplicationContextAware, DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(EventManagerContext.class);
    /**
     * Static, so every instance of this manager shares one registry; a listener bound twice under
     * one name is stored, and triggered, twice.
     */
    private static final Map<String, List<IEvent>> eventCache = new HashMap<>();

    @Override
    public void setApplicationContext(@NonNull ApplicationContext applicationContext) throws BeansException {
        Optional.of(applicationContext.getBeansWithAnnotation(EnableEvent.class))
                .map(Map::values)
                .ifPresent(beans -> beans.stream()
                        .filter(bean -> IEvent.class.isAssignableFrom(bean.getClass()))
                        .forEach(bean -> {
                            // For an AOP proxy the annotation is read from the target class, since
                            // the proxy's own class may not carry it.
                            Class<?> clazz = AopUtils.isAopProxy(bean) ?
                                    AopUtils.getTargetClass(bean) :
                                    bean.getClass();
                            bind(clazz.getAnnotation(EnableEvent.class).value(), (IEvent) bean);
                        }));
        if (MapUtils.isNotEmpty(eventCache)) {
            // This counts distinct event names, not listeners.
            log.info("{} application events have been detected", eventCache.size());
        }
    }

    @Override
    public void destroy() {
        eventCache.clear();
    }

    public synchronized void bind(String eventName, IEvent event) {
        List<IEvent> events = eventCache.get(eventName);
        if (Objects.isNull(events)) {
            // A new list is made only for the first listener of a name; for an existing list, put
            // just stores the same reference again.
            events = new ArrayList<>();
        }
        events.add(event);
        eventCache.put(eventName, events);
        log.debug("Bind Event: {}", eventName);
    }

    public synchronized void unbind(String eventName, IEvent event) {
        List<IEvent> events = eventCache.get(eventName);
        if (Objects.isNull(events)) {
            // Unbinding from an unknown name does nothing; removing the last listener leaves an
            // empty list in the map.
            return;
        }
        events.remove(event);
        log.debug("UnBind Event: {}", eventName);
    }

    public synchronized void trigger(String eventName, Object source, Object params) {
        List<IEvent> events = eventCache.get(eventName);
        if (Objects.isNull(events)) {
            return;
        }
        // Listeners run on the caller's thread while the lock is held; an exception from one skips
        // the rest and reaches the caller.
        events.forEach(event -> event.onTrigger(source, params));
    }
}

/*
 * Finds classes carrying EnableEvent under a configured package, gets an instance of each from the
 * application context holder, and registers those that implement IEvent in a map from the
 * annotation's name to a list of listeners. trigger then calls every listener bound to a name in
 * turn, on the caller's thread. init must run before triggers can reach discovered listeners, and
 * destory empties the registry. bind, unbind and trigger are synchronized on the manager, so a
 * trigger runs its listeners while holding that lock.
 */
package com.bravara.cloud.core.event;

import com.bravara.cloud.core.event.annotation.EnableEvent;
import com.bravara.cloud.core.context.ApplicationContextHold;
import com.bravara.cloud.kit.ClassKit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.StringUtils;

/**
 * <p>EventManager（针对同步模型）</p>
 */
public class EventManager {
    private static final Logger log = LoggerFactory.getLogger(EventManager.class);
    /**
     * Optional property naming the package to scan; when it is empty, getEventClasses falls back
     * to a package derived from this class.
     */
    @Value("${spring.event.package}")
    private String packageName;
    /**
     * Keys are event names; a list keeps listeners in binding order, so they also fire in that
     * order.
     */
    private Map<String, List<IEvent>> events = new HashMap<>();

    public void init() {
        Set<Class<?>> classes = this.getEventClasses();
        for (Class<?> cls : classes) {
            // An existing bean of the class is preferred, so a listener that is already a managed
            // bean is reused instead of being built a second time.
            Map<String, ?> beanMap = ApplicationContextHold.getInstance().getBeansOfType(cls);
            Object instance = null;
            // Takes the first non-null bean in the map; only when the map is empty is a new bean
            // created for the class.
            if (beanMap.size() != 0) {
                for (Map.Entry<String, ?> map : beanMap.entrySet()) {
                    instance = map.getValue();
                    if (instance != null) {
                        break;
                    }
                }
            } else {
                instance = ApplicationContextHold.getInstance().createBean(cls);
            }
            // A class that carries the annotation but whose instance is not an IEvent is skipped
            // without any log.
            if (instance instanceof IEvent) {
                EnableEvent event = cls.getAnnotation(EnableEvent.class);
                bind(event.value(), (IEvent) instance);
            }
        }
        // Counts distinct event names, not listeners: two listeners bound to one name log as 1.
        log.info("Application event registration number: {}", events.size());
    }

    public void destory() {
        events.clear();
    }

    private Set<Class<?>> getEventClasses() {
        if (StringUtils.isEmpty(packageName)) {
            log.info("Could not determine event package in 'application.yml' with spring.event.package, default \"com.bravara.cloud\".");
            // Strips ".core.event" from this class's package, so "com.bravara.cloud.core.event"
            // becomes "com.bravara.cloud".
            packageName = getClass().getPackage().getName().replace(".core.event", "");
        }
        return ClassKit.getClassesByAnnotation(packageName, EnableEvent.class);
    }

    /**
     * 绑定事件
     *
     * @param eventName 事件名称
     * @param event     事件
     */
    public synchronized void bind(String eventName, IEvent event) {
        // The list is created on the first bind of a name; binding the same listener twice adds it
        // twice, so it fires twice per trigger.
        List<IEvent> eventList = events.get(eventName);
        if (eventList == null) {
            eventList = new ArrayList<>();
        }
        eventList.add(event);
        events.put(eventName, eventList);
        log.debug("Bind Event: {}", eventName);
    }

    /**
     * 解绑事件
     *
     * @param eventName 事件名称
     * @param event     事件
     */
    public synchronized void unbind(String eventName, IEvent event) {
        List<IEvent> eventList = events.get(eventName);
        if (eventList == null) {
            return;
        }
        // List.remove drops only the first entry equal to the listener, and a list left empty
        // stays in the map under its name.
        eventList.remove(event);
        log.debug("UnBind Event: {}", eventName);
    }

    /**
     * 触发事件
     *
     * @param eventName 事件名称
     * @param source    事件源
     * @param params    参数
     */
    public synchronized void trigger(String eventName, Object source, Object params) {
        List<IEvent> eventList = events.get(eventName);
        // Triggering a name that was never bound does nothing.
        if (eventList == null) {
            return;
        }
        // Listeners run one after another on the calling thread; an exception from one propagates
        // to the caller and the listeners after it are not called.
        eventList.forEach(event -> event.onTrigger(source, params));
    }

    /**
     * Returns the registry map itself, not a copy.
     */
    public Map<String, List<IEvent>> getEvents() {
        return events;
    }

    public void setEvents(Map<String, List<IEvent>> events) {
        this.events = events;
    }
}

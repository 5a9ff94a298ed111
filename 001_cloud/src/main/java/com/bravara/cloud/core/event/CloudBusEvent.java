/*
 * Carries a typed payload between services over Spring Cloud Bus as a RemoteApplicationEvent. The
 * shorter constructors fill in the origin from ApplicationComponents.appName() and set the payload
 * class to Object.class. They then delegate to the six-argument constructor, which sets every
 * field. Receivers call getObject with the type they expect, and toMessage wraps the event as the
 * payload of a message for a channel.
 */
package com.bravara.cloud.core.event;

import com.bravara.cloud.core.ApplicationComponents;
import com.bravara.cloud.kit.ObjectKit;

import java.util.Optional;

import org.springframework.cloud.bus.event.RemoteApplicationEvent;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;

public class CloudBusEvent extends RemoteApplicationEvent {
    private static final long serialVersionUID = 2914173752682768276L;

    private EventType type;
    private Object object;
    private Class<?> clazz;

    public CloudBusEvent(Object source, EventType type, Object object) {
        this(source, ApplicationComponents.appName(), type, object);
    }

    public CloudBusEvent(Object source, EventType type, Object object, Class<?> clazz) {
        this(source, ApplicationComponents.appName(), type, object, clazz);
    }

    public CloudBusEvent(Object source, String destinationService, EventType type, Object object) {
        this(source, ApplicationComponents.appName(), destinationService, type, object);
    }

    public CloudBusEvent(Object source, String destinationService, EventType type, Object object, Class<?> clazz) {
        this(source, ApplicationComponents.appName(), destinationService, type, object, clazz);
    }

    public CloudBusEvent(Object source, String originService, String destinationService, EventType type, Object object) {
        // With no class given, clazz defaults to Object.class, which getObject later passes to
        // ObjectKit.clone.
        this(source, originService, destinationService, type, object, Object.class);
    }

    public CloudBusEvent(Object source, String originService, String destinationService, EventType type, Object object, Class<?> clazz) {
        super(source, originService, destinationService);
        this.type = type;
        this.object = object;
        this.clazz = clazz;
    }

    /**
     * Returns null when the payload is null or when the event's type differs from the requested
     * one; otherwise the payload is passed through ObjectKit.clone with the stored class.
     */
    public Object getObject(EventType type) {
        return Optional.ofNullable(object)
                .filter(object -> this.type.equals(type))
                .map(object -> ObjectKit.clone(object, clazz))
                .orElse(null);
    }

    public Message<CloudBusEvent> toMessage() {
        return MessageBuilder.withPayload(this).build();
    }

    /**
     * No-argument constructor for building the event before its fields are set, as a deserializer
     * does; type, object and clazz stay null.
     */
    public CloudBusEvent() {
    }

    public EventType getType() {
        return this.type;
    }

    public Object getObject() {
        return this.object;
    }

    public Class<?> getClazz() {
        return this.clazz;
    }
}

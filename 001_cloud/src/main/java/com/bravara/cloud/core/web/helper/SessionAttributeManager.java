/*
 * Keeps per-session key/value attributes in one static map keyed by the current servlet session
 * ID. WebContextHelper resolves that ID from the request bound to the calling thread. Only put
 * creates a session's entry, and only clear(String) drops one.
 */
package com.bravara.cloud.core.web.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 会话管理 (可以用于存当前会话上的值, 按会话ID保存)
 */
public class SessionAttributeManager {
    private static Map<String, Map<String, Object>> attributes = Collections.synchronizedMap(new HashMap<>());

    private static String getSessionId() {
        // Through getSession(), even a read creates a servlet session when none exists.
        return WebContextHelper.getSession().getId();
    }

    private static Map<String, Object> getMap() {
        Map<String, Object> map = attributes.get(getSessionId());
        // With no entry yet, this returns a detached empty map, so remove, clear(), has and get on
        // such a session change nothing and report absent.
        return map != null ? map : new HashMap<>();
    }

    public static void put(String key, Object value) {
        String sid = getSessionId();
        Map<String, Object> map = attributes.computeIfAbsent(sid, k -> Collections.synchronizedMap(new HashMap<>()));
        map.put(key, value);
    }

    public static void remove(String key) {
        getMap().remove(key);
    }

    public static void clear() {
        getMap().clear();
    }

    public static void clear(String sessionId) {
        attributes.remove(sessionId);
    }

    public static boolean has(String key) {
        return getMap().containsKey(key);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String key) {
        return (T) getMap().get(key);
    }
}

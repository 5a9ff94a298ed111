/*
 * Caches API strategies in Redis: single strategies by key in one hash, and lists of strategies
 * per API in a separate hash for each Stage. A lazily built instance over the redisTemplate bean
 * backs every static method, so the application context must be ready first. A list written with
 * putStrategiesByStage is found only by a read that uses the same stage and API ID.
 */
package com.bravara.cloud.helpers;

import com.bravara.cloud.cache.provider.RedisHashCache;
import com.bravara.cloud.config.annotation.ApplicationContextHold;
import com.bravara.cloud.domain.api.BaseStrategy;
import com.bravara.cloud.domain.enums.Stage;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.springframework.data.redis.core.RedisTemplate;

/**
 * 策略cache
 *
 */
public class StrategyCacheHelper {
    /**
     * Single strategies live in the hash at KEY. Per-stage lists live in separate hashes named KEY
     * plus ":" plus the stage, so the name starts with "bravara:monitor:strategy:".
     */
    public static String KEY = "bravara:monitor:strategy";
    private final RedisHashCache<BaseStrategy> redisHashCache;
    private static StrategyCacheHelper instance = null;

    public StrategyCacheHelper(RedisTemplate<String, String> redisTemplate) {
        this.redisHashCache = new RedisHashCache<>(redisTemplate);
    }

    public static StrategyCacheHelper getInstance() {
        if (Objects.isNull(instance)) {
            synchronized (StrategyCacheHelper.class) {
                if (Objects.isNull(instance)) {
                    instance = new StrategyCacheHelper((RedisTemplate<String, String>) ApplicationContextHold.getBean("redisTemplate"));
                }
            }
        }
        return instance;
    }

    public static BaseStrategy get(String key) {
        return getInstance().redisHashCache.get(KEY, key, BaseStrategy.class);
    }

    public static void put(String key, BaseStrategy monitorStrategy) {
        getInstance().redisHashCache.put(KEY, key, monitorStrategy);
    }

    public static void remove(String key) {
        getInstance().redisHashCache.remove(KEY, key);
    }

    /**
     * Uses the stage's string form, so a stage whose string form is X yields
     * bravara:monitor:strategy:X.
     */
    private static String getKey(Stage stage) {
        return KEY + ":" + stage;
    }

    /**
     * The key argument is the API ID under which putStrategiesByStage stored the list for this
     * stage.
     */
    public static List<BaseStrategy> getStrategies(Stage stage, String key) {
        return getInstance().redisHashCache.getList(getKey(stage), key, BaseStrategy.class);
    }

    public static void putStrategiesByStage(String apiId, Stage stage, List<BaseStrategy> monitorStrategies) {
        getInstance().redisHashCache.put(getKey(stage), apiId, monitorStrategies);
    }

    public static void removeStrategiesByStage(String apiId, Stage stage) {
        getInstance().redisHashCache.remove(getKey(stage), apiId);
    }

    /**
     * Clears one hash per Stage value; the single-strategy hash at KEY itself is left untouched.
     */
    public static void clearStrategies() {
        Stream.of(Stage.values()).forEach(stage ->
                getInstance().redisHashCache.clear(getKey(stage))
        );
    }
}

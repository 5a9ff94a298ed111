/*
 * Integration tests against a running Redis through the Spring test context, covering the hash
 * cache, the lock, the rate-limiting token provider and the plain provider, plus the in-memory
 * default provider, which needs no Redis. Most tests clear their own keys first, so leftovers from
 * an earlier run do not affect them.
 */
package com.bravara.cloud.cache;

import com.bravara.cloud.cache.enums.IntervalUnit;
import com.bravara.cloud.cache.provider.DefaultCacheProvider;
import com.bravara.cloud.cache.provider.RedisHashCache;
import com.bravara.cloud.cache.provider.RedisLock;
import com.bravara.cloud.cache.provider.RedisProvider;
import com.bravara.cloud.cache.provider.RedisTokenProvider;
import com.bravara.cloud.config.annotation.ApplicationContextHold;
import com.bravara.cloud.testapp.TestApplication;
import com.bravara.cloud.testapp.domain.demo.Item;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.data.redis.core.RedisTemplate;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The Redis helpers, with the beans CacheProviderAutoConfiguration registers through spring.factories.
 */
@SpringBootTest(classes = TestApplication.class)
class RedisProvidersTest {
    private static final String HASH = "test:hash";
    @Resource
    private RedisHashCache<Item> redisHashCache;
    @Resource
    private ICache redisProvider;
    @Resource
    private RedisTemplate<String, String> redisTemplate;
    @Resource
    private ApplicationContext context;

    @Test
    void hashCacheStoresJsonPerField() {
        // Cleared first so fields left by a failed run do not break the exact key check.
        redisHashCache.clear(HASH);
        Item a = new Item().setId("a").setName("alpha");
        redisHashCache.put(HASH, "a", a);
        redisHashCache.put(HASH, "l", Arrays.asList(new Item().setId("x"), new Item().setId("y")));

        assertThat(redisHashCache.get(HASH, "a", Item.class)).isEqualTo(a);
        // Without a class the stored JSON object comes back as a Map.
        assertThat((Object) redisHashCache.get(HASH, "a")).isInstanceOf(Map.class);
        assertThat(redisHashCache.has(HASH, "a")).isTrue();
        assertThat(redisHashCache.keys(HASH)).containsExactlyInAnyOrder("a", "l");
        // A list field is read back element by element as Item.
        assertThat(redisHashCache.getList(HASH, "l", Item.class)).extracting(Item::getId).containsExactly("x", "y");

        redisHashCache.remove(HASH, "l");
        // Given only a class, get returns the whole hash as a field-to-value map.
        assertThat(redisHashCache.get(HASH, Item.class)).containsOnlyKeys("a").containsValue(a);
        // Redis expires whole keys, not hash fields, so the expiry is read on HASH itself.
        redisHashCache.put(HASH, "b", a, 60, TimeUnit.SECONDS);
        // A range rather than exactly 60 allows for time passing between put and check.
        assertThat(redisTemplate.getExpire(HASH)).isBetween(1L, 60L);
        redisHashCache.clear(HASH);
        assertThat(redisHashCache.keys(HASH)).isEmpty();
    }

    @Test
    void lockIsExclusiveUntilUnlockedOrExpired() {
        RedisLock lock = new RedisLock(redisTemplate);
        redisTemplate.delete(Arrays.asList("test:lock", "test:lock:ttl"));
        // The value records when the lock lapses, so a second attempt while it is still current
        // fails.
        String value = lock.getLockValue(30);
        assertThat(lock.lock("test:lock", value)).isTrue();
        assertThat(lock.lock("test:lock", lock.getLockValue(30))).isFalse();
        // Unlock deletes only when the stored value matches, so a different value leaves the key
        // in place.
        lock.unlock("test:lock", "other");
        assertThat(redisTemplate.hasKey("test:lock")).isTrue();
        lock.unlock("test:lock", value);
        assertThat(redisTemplate.hasKey("test:lock")).isFalse();

        // a lock whose time has passed is taken over
        assertThat(lock.lock("test:lock", String.valueOf(System.currentTimeMillis() - 1000))).isTrue();
        // The time stored just above is already past, so a new caller takes the lock over as well.
        assertThat(lock.lock("test:lock", lock.getLockValue(30))).isTrue();
        redisTemplate.delete("test:lock");

        // The overload with a seconds argument also sets a Redis TTL on the key.
        assertThat(lock.lock("test:lock:ttl", lock.getLockValue(5), 5)).isTrue();
        assertThat(redisTemplate.getExpire("test:lock:ttl")).isBetween(1L, 5L);
    }

    @Test
    void tokenProviderLimitsWithinTheIntervalUntilReset() {
        RedisTokenProvider provider = new RedisTokenProvider(redisTemplate);
        // Clears the counters so an earlier run cannot pre-fill the limit.
        provider.reset();
        // Limit 2 per minute: the first two calls pass and the third in the same minute is
        // limited.
        assertThat(provider.isLimit("test:sign", 2, 1, IntervalUnit.MINUTES)).isFalse();
        assertThat(provider.isLimit("test:sign", 2, 1, IntervalUnit.MINUTES)).isFalse();
        assertThat(provider.isLimit("test:sign", 2, 1, IntervalUnit.MINUTES)).isTrue();
        // Counters are per key, so another key starts from zero.
        assertThat(provider.isLimit("test:other", 2, 1, IntervalUnit.MINUTES)).isFalse();
        assertThat(provider.isLimit("test:zero", 0)).isFalse();

        provider.reset();
        // After reset the same key counts from the start again.
        assertThat(provider.isLimit("test:sign", 2, 1, IntervalUnit.MINUTES)).isFalse();
        // The final reset leaves no counters behind for other tests.
        provider.reset();
    }

    @Test
    void redisProviderKeepsPlainKeys() {
        // registered through spring.factories, as is the static context holder
        assertThat(redisProvider).isInstanceOf(RedisProvider.class);
        // Exactly one holder bean is expected, so the static context is not registered twice.
        assertThat(context.getBeansOfType(ApplicationContextHold.class)).hasSize(1);
        redisProvider.put("test:p:list", Arrays.asList("x", "y"));
        // The generic get takes its result type from the assignment.
        List<String> list = redisProvider.get("test:p:list");
        assertThat(list).containsExactly("x", "y");
        redisProvider.put("test:p:ttl", "v", 60, TimeUnit.SECONDS);
        assertThat(redisTemplate.getExpire("test:p:ttl")).isBetween(1L, 60L);

        // One prefix call removes both keys, including the one with a TTL.
        redisProvider.removeByPrefix("test:p:");
        assertThat(redisProvider.has("test:p:list")).isFalse();
        assertThat(redisProvider.has("test:p:ttl")).isFalse();
    }

    @Test
    void defaultProviderRemovesEveryKeyOfThePrefix() {
        DefaultCacheProvider provider = new DefaultCacheProvider();
        provider.put("a:1", 1);
        provider.put("a:2", 2);
        provider.put("b:1", 1);
        provider.removeByPrefix("a:");
        // Only keys starting with a: are removed; b:1 remains.
        assertThat(provider.keys()).containsExactly("b:1");
    }
}

/*
 * Exercises the custom Redis cache annotations through ItemService, using the static counter
 * ItemService.CALLS to tell cache hits, which leave it unchanged, from misses, which raise it.
 * Each test starts with the cache keys removed and the counter at zero, so counts are per test.
 */
package com.bravara.cloud.config.redis;

import com.bravara.cloud.testapp.TestApplication;
import com.bravara.cloud.testapp.domain.demo.Item;
import com.bravara.cloud.testapp.service.ItemService;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Resource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cache.CacheManager;
import org.springframework.data.redis.cache.RedisCacheManager;
import org.springframework.data.redis.core.RedisTemplate;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * @RedisCacheable / @RedisCachePut / @RedisCacheEvict on a service, against Redis.
 */
@SpringBootTest(classes = TestApplication.class)
class RedisCacheTest {
    @Resource
    private ItemService service;
    @Resource
    private RedisTemplate<String, String> redisTemplate;
    @Resource
    private CacheManager cacheManager;

    @BeforeEach
    void clean() {
        redisTemplate.delete(Arrays.asList("test:item", ""));
        // The counter is static and survives between tests, so it must be reset here.
        ItemService.CALLS.set(0);
    }

    @Test
    void cacheableReadsThroughAndPutAndEvictMaintainTheEntry() {
        // the Spring cache manager is RedisAutoConfiguration's too
        assertThat(cacheManager).isInstanceOf(RedisCacheManager.class);
        assertThat(service.cached("7").getName()).isEqualTo("name-7");
        Item cached = service.cached("7");
        assertThat(cached.getName()).isEqualTo("name-7");
        // Two reads, one invocation: the second came from Redis, where the entry is field 7 of the
        // hash test:item.
        assertThat(ItemService.CALLS).hasValue(1);
        assertThat(redisTemplate.opsForHash().hasKey("test:item", "7")).isTrue();

        // cachePut replaces the entry, so the next read returns the new name without invoking the
        // method.
        service.cachePut(new Item().setId("7").setName("changed"));
        assertThat(service.cached("7").getName()).isEqualTo("changed");
        assertThat(ItemService.CALLS).hasValue(1);

        // After eviction the next read misses, runs the method and refills with the original name.
        service.cacheEvict("7");
        assertThat(service.cached("7").getName()).isEqualTo("name-7");
        assertThat(ItemService.CALLS).hasValue(2);
    }

    @Test
    void listIsReadBackAsListOfClz() {
        // The first call fills the cache; the second must come back as Item objects for extracting
        // to work.
        service.cachedList("g");
        List<Item> cached = service.cachedList("g");
        assertThat(ItemService.CALLS).hasValue(1);
        assertThat(cached).extracting(Item::getId).containsExactly("g1", "g2");
    }

    @Test
    void withoutClzTheReturnTypeIsReadBack() {
        // With no class given, the method's return type is used to convert the cached value.
        service.cachedWithoutClz("8");
        Item cached = service.cachedWithoutClz("8");
        assertThat(ItemService.CALLS).hasValue(1);
        assertThat(cached.getName()).isEqualTo("name-8");
    }

    @Test
    void withoutKeyTheArgumentsMakeTheKeyAndEvictClearsTheCache() {
        // Without a key the arguments form it, so ('a', 1) hits and ('a', 2) misses.
        service.cachedNoKey("a", 1);
        assertThat(service.cachedNoKey("a", 1).getAmount()).isEqualTo(1);
        assertThat(ItemService.CALLS).hasValue(1);
        assertThat(service.cachedNoKey("a", 2).getAmount()).isEqualTo(2);
        assertThat(ItemService.CALLS).hasValue(2);

        // Evicting all entries makes even ('a', 1) run the method again.
        service.cacheEvictAll();
        service.cachedNoKey("a", 1);
        assertThat(ItemService.CALLS).hasValue(3);
    }
}

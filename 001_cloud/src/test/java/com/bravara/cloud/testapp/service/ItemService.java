/*
 * Test service on BaseService for Item, whose methods each exercise one piece of shared
 * infrastructure: duplicate-name checked saves, code generation, repository batch writes, and the
 * Redis cache annotations with and without a cache name, key or result class. The cached methods
 * build a fresh Item instead of reading storage and bump the static CALLS counter, so a test can
 * tell a cache hit, which leaves the count unchanged, from a real run.
 */
package com.bravara.cloud.testapp.service;

import com.bravara.cloud.config.redis.RedisCacheEvict;
import com.bravara.cloud.config.redis.RedisCachePut;
import com.bravara.cloud.config.redis.RedisCacheable;
import com.bravara.cloud.data.jpa.BaseService;
import com.bravara.cloud.data.jpa.specification.bean.Condition;
import com.bravara.cloud.testapp.domain.demo.Item;
import com.bravara.cloud.testapp.repository.ItemRepository;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * A service on BaseService, with the cache and datasource annotations the services use.
 */
@Service
public class ItemService extends BaseService<Item, String> {
    /**
     * Shared by all instances and not reset by this class, so tests compare it before and after a
     * call rather than against zero.
     */
    public static final AtomicInteger CALLS = new AtomicInteger();
    @Resource
    private ItemRepository repository;

    @Transactional(rollbackFor = Exception.class)
    public Item saveChecked(Item item) {
        checkRepeat(item.getId(), Condition.build().eq("name", item.getName()), "\"" + item.getName() + "\"已存在");
        return save(item);
    }

    public String nextCode(String parentId) {
        return createCode(parentId);
    }

    @Transactional(rollbackFor = Exception.class)
    public void batchInsert(List<Item> items) {
        repository.batchInsert(items);
    }

    @Transactional(rollbackFor = Exception.class)
    public void batchUpdate(List<Item> items) {
        repository.batchUpdate(items);
    }

    @RedisCacheable(cacheName = "test:item", key = "#id", clz = Item.class)
    public Item cached(String id) {
        CALLS.incrementAndGet();
        return new Item().setId(id).setName("name-" + id);
    }

    /**
     * For group g the key is list:g, and the returned Items have ids g1 and g2.
     */
    @RedisCacheable(cacheName = "test:item", key = "'list:' + #group", clz = Item.class)
    public List<Item> cachedList(String group) {
        CALLS.incrementAndGet();
        return Arrays.asList(new Item().setId(group + "1"), new Item().setId(group + "2"));
    }

    @RedisCacheable(cacheName = "test:item", key = "'bean:' + #id")
    public Item cachedWithoutClz(String id) {
        CALLS.incrementAndGet();
        return new Item().setId(id).setName("name-" + id);
    }

    /**
     * The body returns its argument as is; any cache write comes from the annotation.
     */
    @RedisCachePut(cacheName = "test:item", key = "#item.id")
    public Item cachePut(Item item) {
        return item;
    }

    /**
     * Empty body: the method exists only for its annotation, keyed by the given id.
     */
    @RedisCacheEvict(cacheName = "test:item", key = "#id")
    public void cacheEvict(String id) {
    }

    /**
     * 004's form: no cache name and no key.
     */
    @RedisCacheable(clz = Item.class)
    public Item cachedNoKey(String name, Integer amount) {
        CALLS.incrementAndGet();
        return new Item().setName(name).setAmount(amount);
    }

    /**
     * Empty body, and like cachedNoKey it gives neither a cache name nor a key.
     */
    @RedisCacheEvict
    public void cacheEvictAll() {
    }
}

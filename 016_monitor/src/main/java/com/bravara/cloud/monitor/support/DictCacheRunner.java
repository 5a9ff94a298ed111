/*
 * Hands the Redis template to the base cache plugin and, as a CommandLineRunner, calls the
 * inherited init once after application startup. Command-line arguments are ignored.
 */
package com.bravara.cloud.monitor.support;

import com.bravara.cloud.plugins.AbstractDataCachePlugin;

import org.springframework.boot.CommandLineRunner;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

/**
 * 字典缓存执行器
 */
@Component
public class DictCacheRunner extends AbstractDataCachePlugin implements CommandLineRunner {

    public DictCacheRunner(RedisTemplate redisTemplate) {
        super(redisTemplate);
    }

    public void run(String... args) {
        init();
    }
}

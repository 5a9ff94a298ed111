/*
 * Starts a minimal context holding only the Ignite auto-configuration, with discovery limited to
 * loopback ports 47500 to 47504 and the work directory under the temp dir, and checks that the
 * node and its default cache store and return values.
 */
package com.bravara.cloud.config.ignite;

import javax.annotation.Resource;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Configuration;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * An embedded node found on loopback only.
 */
@SpringBootTest(classes = IgniteTest.IgniteApplication.class, properties = {
        "spring.data.ignite.work-directory=${java.io.tmpdir}/bravara-ignite-test",
        "spring.data.ignite.broker.name=bravara-test",
        "spring.data.ignite.broker.static-ip-addresses=127.0.0.1:47500..47504"})
class IgniteTest {
    // Looked up by bean name, so these names must match what the auto-configuration registers.
    @Resource(name = "igniteCache")
    private Ignite ignite;
    @Resource(name = "defaultIgniteCache")
    private IgniteCache<String, Object> defaultIgniteCache;

    @Test
    void nodeStoresAndReadsValues() {
        IgniteCache<String, String> cache = ignite.getOrCreateCache("test");
        cache.put("k", "v");
        assertThat(cache.get("k")).isEqualTo("v");
        defaultIgniteCache.put("persisted", 42);
        assertThat(defaultIgniteCache.get("persisted")).isEqualTo(42);
        // The node name comes from the broker.name property.
        assertThat(ignite.name()).isEqualTo("bravara-test");
    }

    @Configuration
    @EnableIgniteAutoConfiguration
    static class IgniteApplication {
    }
}

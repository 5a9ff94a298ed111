/*
 * Starts a small context that scans the test plugins package with class-based proxies, then checks
 * startup registration order, run-time register and unregister through PluginRegister, advice on
 * GreetService, and refused classes. Plugins record what they do in PluginEvents.EVENTS, a static
 * list shared by every test in the JVM, so assertions use prefixes, subsequences and absences
 * rather than exact contents. PluginPool is read statically to see which plugins are registered at
 * each step.
 */
package com.bravara.cloud.plugin;

import com.bravara.cloud.plugin.adapter.PluginRegister;
import com.bravara.cloud.plugin.annotation.ApplicationPluginScan;
import com.bravara.cloud.plugin.annotation.Plugin;
import com.bravara.cloud.plugin.support.PluginPool;
import com.bravara.cloud.testapp.plugins.AuditPlugin;
import com.bravara.cloud.testapp.plugins.InheritedPlugin;
import com.bravara.cloud.testapp.plugins.PluginEvents;
import com.bravara.cloud.testapp.service.GreetService;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Import;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * @ApplicationPluginScan with the plugins of com.bravara.cloud.testapp.plugins.
 */
@SpringBootTest(classes = PluginTest.PluginApplication.class)
class PluginTest {
    @Resource
    private PluginRegister pluginRegister;
    @Resource
    private GreetService greetService;

    @Test
    void startupRegistersLoadOnStartupPluginsByOrder() {
        // Counts all four annotated classes in the scanned package, including those not loaded on
        // startup.
        assertThat(pluginRegister.getAllPlugins()).hasSize(4);
        // SecondPlugin has order 1 and FirstPlugin order 2, so the lower order initialises first.
        assertThat(PluginEvents.EVENTS).startsWith("init SecondPlugin", "init FirstPlugin");
        // inherited is not loaded on startup, so it is absent from the pool.
        assertThat(PluginPool.getAllPlugins().keySet()).startsWith("second", "first").doesNotContain("inherited");
    }

    @Test
    void runtimePluginAdvisesMatchingMethodsUntilUnregistered() {
        greetService.hello("a");
        // Before AuditPlugin is registered nothing advises hello.
        assertThat(PluginEvents.EVENTS).doesNotContain("before hello a");

        assertThat(pluginRegister.register(AuditPlugin.class)).isTrue();
        assertThat(PluginPool.getPluginBean("audit")).isInstanceOf(AuditPlugin.class);
        greetService.hello("b");
        greetService.bye("c");
        // The advice expressions name only hello, so bye records nothing.
        assertThat(PluginEvents.EVENTS).containsSubsequence("before hello b", "after hello b")
                .noneMatch(event -> event.contains("bye"));
        // A second register of the same class throws instead of replacing it.
        assertThatThrownBy(() -> pluginRegister.register(AuditPlugin.class)).hasMessageContaining("already exists");

        assertThat(pluginRegister.unregister(AuditPlugin.class.getName())).isTrue();
        assertThat(PluginPool.getAllPlugins()).doesNotContainKey("audit");
        greetService.hello("d");
        // After unregister the advice is gone from the proxied bean.
        assertThat(PluginEvents.EVENTS).doesNotContain("before hello d");
    }

    @Test
    void unregisterDestroysTheRegisteredInstance() {
        assertThat(pluginRegister.register(DestroyedPlugin.class)).isTrue();
        DestroyedPlugin registered = (DestroyedPlugin) PluginPool.getPluginBean("destroyed");
        assertThat(pluginRegister.unregister(DestroyedPlugin.class)).isTrue();
        // destroy ran on the same instance the pool held.
        assertThat(registered.destroyed).isTrue();
    }

    @Test
    void refusesClassesItCannotLoad() {
        // InheritedPlugin gets IPlugin only from its superclass, which register refuses.
        assertThatThrownBy(() -> pluginRegister.register(InheritedPlugin.class)).hasMessageContaining("must be implemented");
        assertThatThrownBy(() -> pluginRegister.register("com.bravara.cloud.testapp.plugins.Missing")).hasMessageContaining("does not exist");
    }

    @Configuration
    @EnableAspectJAutoProxy(proxyTargetClass = true)
    @ApplicationPluginScan("com.bravara.cloud.testapp.plugins")
    @Import(GreetService.class)
    static class PluginApplication {
    }

    /**
     * Not in the scanned package and not loaded on startup, so it exists only while a test
     * registers it.
     */
    @Plugin(value = "destroyed", loadOnStartup = false)
    static class DestroyedPlugin implements IPlugin {
        boolean destroyed;

        @Override
        public boolean init() {
            return true;
        }

        @Override
        public void destroy() {
            destroyed = true;
        }
    }
}

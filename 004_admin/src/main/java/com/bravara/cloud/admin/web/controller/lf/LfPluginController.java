/*
 * Exposes plugin administration over HTTP. It lists every plugin class known to the register,
 * grouped by the group declared in its @Plugin annotation, and offers endpoints that load or
 * unload a plugin by class name. The listing marks a plugin active when its name is a key in the
 * pool of loaded plugins. So it reads two sources: the register for what exists and the pool for
 * what is running.
 */
package com.bravara.cloud.admin.web.controller.lf;

import com.fasterxml.jackson.databind.JsonNode;
import com.bravara.cloud.admin.dto.lf.PluginDTO;
import com.bravara.cloud.admin.dto.lf.PluginGroupDTO;
import com.bravara.cloud.core.annotation.HasAuthorize;
import com.bravara.cloud.core.annotation.Log;
import com.bravara.cloud.core.aspectj.LogMessageObject;
import com.bravara.cloud.core.aspectj.LogUitls;
import com.bravara.cloud.dto.WebResult;
import com.bravara.cloud.plugin.adapter.PluginRegister;
import com.bravara.cloud.plugin.annotation.Plugin;
import com.bravara.cloud.plugin.support.PluginPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/plugin")
public class LfPluginController {
    /**
     * Source of all known plugin classes, and the component that loads and unloads them by class
     * name.
     */
    @Resource
    private PluginRegister pluginRegister;

    /**
     * 插件列表（已经装配和未装配）
     *
     * @return List<PluginGroupDTO>
     */
    @HasAuthorize("PLUGINS:btnView")
    @GetMapping
    public List<PluginGroupDTO> index() {
        List<PluginGroupDTO> groups = new ArrayList<>();
        Set<String> pluginNames = PluginPool.getAllPlugins().keySet(); // 已装配的插件名称
        // Buckets classes by their @Plugin group, so every class the register returns must carry
        // the annotation; groupingBy gives no defined order for the groups.
        Map<String, List<Class<?>>> pluginMap = pluginRegister.getAllPlugins()
                .stream()
                .collect(Collectors.groupingBy(
                        clazz -> clazz.getAnnotation(Plugin.class)
                                .group()
                ));
        pluginMap.keySet().forEach(group -> {
            List<PluginDTO> plugins = new ArrayList<>();
            pluginMap.get(group).forEach(clazz -> {
                Plugin plugin = clazz.getAnnotation(Plugin.class);
                plugins.add(new PluginDTO()
                        .name(plugin.value())
                        .cls(clazz.getName())
                        .loadOnStartup(plugin.loadOnStartup())
                        .order(plugin.order())
                        .isActivited(pluginNames.contains(plugin.value()))
                );
            });
            // A blank or empty group name is shown under the ungrouped label instead.
            groups.add(new PluginGroupDTO().name(StringUtils.hasText(group) ? group : "未分组").plugins(plugins));
        });
        return groups;
    }

    /**
     * 装载插件
     *
     * @param cls 类名
     */
    @Log(name = "插件管理")
    @HasAuthorize("PLUGINS:btnEnable")
    @PostMapping("/register")
    public JsonNode register(String cls) {
        pluginRegister.register(cls);
        // Runs only if register returned normally, so a failed load records no success message.
        LogUitls.putArgs(LogMessageObject.Info(String.format("插件[%s]装载成功", cls)));
        return WebResult.success();
    }

    /**
     * 卸载插件
     *
     * @param cls 类名
     */
    @Log(name = "插件管理")
    @HasAuthorize("PLUGINS:btnEnable")
    @PostMapping("/unregister")
    public JsonNode unregister(String cls) {
        pluginRegister.unregister(cls);
        LogUitls.putArgs(LogMessageObject.Info(String.format("插件[%s]卸载成功", cls)));
        return WebResult.success();
    }
}

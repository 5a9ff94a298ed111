package com.bravara.cloud.testapp.plugins;

import com.bravara.cloud.plugin.annotation.Plugin;

/**
 * IPlugin only through its superclass, which register refuses.
 */
@Plugin(value = "inherited", loadOnStartup = false)
public class InheritedPlugin extends FirstPlugin {
}

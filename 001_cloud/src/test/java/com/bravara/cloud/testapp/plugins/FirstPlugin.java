/*
 * Startup plugin with order 2 that records its init and destroy under the runtime class's simple
 * name, so InheritedPlugin would record its own name.
 */
package com.bravara.cloud.testapp.plugins;

import com.bravara.cloud.plugin.IPlugin;
import com.bravara.cloud.plugin.annotation.Plugin;

@Plugin(value = "first", order = 2)
public class FirstPlugin implements IPlugin {
    @Override
    public boolean init() {
        PluginEvents.EVENTS.add("init " + getClass().getSimpleName());
        return true;
    }

    @Override
    public void destroy() {
        PluginEvents.EVENTS.add("destroy " + getClass().getSimpleName());
    }
}

/*
 * Startup plugin with order 1, so it initialises before FirstPlugin; init records a fixed event.
 */
package com.bravara.cloud.testapp.plugins;

import com.bravara.cloud.plugin.IPlugin;
import com.bravara.cloud.plugin.annotation.Plugin;

@Plugin(value = "second", order = 1)
public class SecondPlugin implements IPlugin {
    @Override
    public boolean init() {
        PluginEvents.EVENTS.add("init SecondPlugin");
        return true;
    }

    @Override
    public void destroy() {
    }
}

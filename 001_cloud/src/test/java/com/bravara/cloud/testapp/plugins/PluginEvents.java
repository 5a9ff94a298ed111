package com.bravara.cloud.testapp.plugins;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the test plugins did, in order.
 */
public class PluginEvents {
    public static final List<String> EVENTS = new CopyOnWriteArrayList<>();
}

/*
 * Stores and reads a project's configuration text in the Consul key-value store. The key is
 * prefix/context/dataKey, where context gets ",stageSn" appended when a stage is given. sync
 * writes or deletes that key, download reads it, and both pass YAML through the same normalizer.
 */
package com.bravara.cloud.devops.web.controller;

import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.kv.model.GetValue;
import com.bravara.cloud.devops.domain.Project;
import com.bravara.cloud.devops.domain.enums.ConfigFormat;

import java.util.Base64;
import java.util.Objects;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

@Component
public class AbstractConfigExecutor {
    /**
     * Parses and re-dumps as a block-style map so YAML is stored and returned in one layout;
     * SafeConstructor limits parsing to standard types.
     */
    private static String normalizeYaml(String text) {
        Yaml parser = new Yaml(new SafeConstructor());
        return parser.dumpAsMap(parser.load(text));
    }
    @Resource
    private ConsulClient consulClient;

    private String getKey(Project project, String stageSn) {
        // Prefix "config", context "app", stage "dev" and data key "data" give
        // "config/app,dev/data"; with no stage, "config/app/data".
        String context = !StringUtils.isEmpty(stageSn) ? project.getContext() + "," + stageSn : project.getContext();
        return project.getPrefix() + "/" + context + "/" + project.getDataKey();
    }

    void sync(Project project, String stageSn, String config) {
        // Builds the same key as getKey.
        String context = !StringUtils.isEmpty(stageSn) ? project.getContext() + "," + stageSn : project.getContext();
        String key = project.getPrefix() + "/" + context + "/" + project.getDataKey();
        // Null, empty or whitespace-only config deletes the key instead of storing it.
        if (StringUtils.hasText(config)) {
            if (ConfigFormat.YAML.equals(project.getFormat()))
                config = normalizeYaml(config);
            consulClient.setKVValue(key, config);
        } else {
            consulClient.deleteKVValue(key);
        }
    }

    String download(Project project, String stageSn) {
        String result = "";
        GetValue lockValue = consulClient.getKVValue(getKey(project, stageSn)).getValue();
        if (Objects.nonNull(lockValue)) {
            // Consul returns values Base64 encoded; the bytes become a String in the platform
            // default charset.
            byte[] bytes = Base64.getDecoder().decode(lockValue.getValue());
            // A missing key, or a format other than YAML or PROPERTIES, leaves the result as the
            // empty string.
            if (ConfigFormat.YAML.equals(project.getFormat()))
                result = normalizeYaml(new String(bytes));
            else if (ConfigFormat.PROPERTIES.equals(project.getFormat()))
                result = new String(bytes);
        }
        return result;
    }
}

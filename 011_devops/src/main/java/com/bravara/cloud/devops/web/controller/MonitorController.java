/*
 * Hands clients the configured trace server base URL as a one-entry map under zipkinUrl.
 */
package com.bravara.cloud.devops.web.controller;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/monitor")
public class MonitorController {

    /**
     * Falls back to a local default on port 9411 when the property is unset.
     */
    @Value("${spring.zipkin.base-url:http://localhost:9411/}")
    private String zipkinUrl;

    @GetMapping
    public Map<String, String> list() {
        Map<String, String> map = new HashMap<>();
        map.put("zipkinUrl", this.zipkinUrl);
        return map;
    }
}

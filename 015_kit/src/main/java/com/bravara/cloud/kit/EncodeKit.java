package com.bravara.cloud.kit;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import lombok.SneakyThrows;

/**
 * 编码工具类
 */
public class EncodeKit {
    /**
     * URL-encodes the text as UTF-8 (form encoding: a space becomes "+").
     */
    @SneakyThrows
    public static String urlEncode(String part) {
        return URLEncoder.encode(part, StandardCharsets.UTF_8.name());
    }
}

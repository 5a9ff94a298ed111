/*
 * Builds the exact text a request signature is computed over, so both sides must assemble it the
 * same way to get matching signatures.
 */
package com.bravara.cloud.core.http.util;

import com.bravara.cloud.constants.SdkConstants;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 摘要签名串: METHOD, X-Ca-Signature-Headers 所列请求头(name:value), 路径与排序后的查询及表单参数, 各占一行
 */
public class SignUtils {

    public static String sign(String method, Map<String, String> headers, String uri,
                              Map<String, String> queries, Map<String, String> formParams) {
        StringBuilder sb = new StringBuilder(method.toUpperCase()).append("\n");
        // Listed names are trimmed and sorted, so a list of "b, a" yields the a line before the b
        // line; a listed header missing from the map gets an empty value.
        Optional.ofNullable(headers.get(SdkConstants.X_CA_SIGNATURE_HEADERS))
                .ifPresent(names -> Stream.of(names.split(",")).map(String::trim).sorted()
                        .forEach(name -> sb.append(name).append(":").append(Objects.toString(headers.get(name), "")).append("\n")));
        // TreeMap orders the keys, and a form parameter replaces a query parameter of the same
        // name; queries {b=2, a=1} give uri?a=1&b=2, and with no parameters no question mark is
        // added.
        Map<String, String> params = new TreeMap<>(queries);
        params.putAll(formParams);
        sb.append(uri);
        if (!params.isEmpty()) {
            sb.append("?").append(params.entrySet().stream()
                    .map(entry -> entry.getKey() + "=" + Objects.toString(entry.getValue(), ""))
                    .collect(Collectors.joining("&")));
        }
        return sb.toString();
    }
}

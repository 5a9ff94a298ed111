package com.bravara.cloud.kit;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.StringUtils;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Http请求工具类
 */
public class HttpKit {
    private static final AntPathMatcher PATH_MATCHER = new AntPathMatcher();

    /**
     * An ajax request carries the header X-Requested-With: XMLHttpRequest.
     */
    public static boolean isAjaxWithRequest(HttpServletRequest request) {
        return "XMLHttpRequest".equalsIgnoreCase(request.getHeader("X-Requested-With"));
    }

    /**
     * A URI template holds variables in braces, e.g. "/users/{id}".
     */
    public static boolean isUriTemplate(String path) {
        return path.contains("{") && path.contains("}");
    }

    /**
     * Reads the template variables out of a URI, e.g. ("/users/{id}", "/users/7") gives {id=7}.
     * A URI that does not fit the template throws IllegalStateException.
     */
    public static Map<String, String> extractUriTemplate(String template, String uri) {
        return PATH_MATCHER.extractUriTemplateVariables(template, uri);
    }

    /**
     * Fills "{key}" variables, e.g. "/users/{id}" with id=7 gives "/users/7". A variable with no
     * value is left in place.
     */
    public static String combineUriTemplate(String path, Map<String, String> params) {
        if (Objects.isNull(params)) return path;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            path = path.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return path;
    }

    /**
     * Fills "#key#" environment variables, e.g. "http://#host#/a" with host=10.0.0.1 gives
     * "http://10.0.0.1/a". A variable with no value is left in place.
     */
    public static String combineEnvTemplate(String path, List<KeyValue> params) {
        if (Objects.isNull(params)) return path;
        for (KeyValue param : params) {
            path = path.replace("#" + param.getKey() + "#", String.valueOf(param.getValue()));
        }
        return path;
    }

    /**
     * Parses "a=1&b=x%20y&a=2" into {a=[1, 2], b=[x y]}, keeping key order. A pair without "="
     * gets the value "".
     */
    @SneakyThrows
    public static Map<String, List<String>> getQueryParams(String query) {
        Map<String, List<String>> params = new LinkedHashMap<>();
        for (String pair : StringUtils.tokenizeToStringArray(query, "&")) {
            int index = pair.indexOf('=');
            String key = URLDecoder.decode(index >= 0 ? pair.substring(0, index) : pair, StandardCharsets.UTF_8.name());
            String value = index >= 0 ? URLDecoder.decode(pair.substring(index + 1), StandardCharsets.UTF_8.name()) : "";
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return params;
    }

    /**
     * Scheme, host and port of a URL with a closing slash, e.g. "http://10.0.0.1:8080/a/b" gives
     * "http://10.0.0.1:8080/", so what follows it is the path without its leading slash.
     */
    public static String getHostname(String url) {
        URI uri = URI.create(url);
        return uri.getScheme() + "://" + uri.getRawAuthority() + "/";
    }

    /**
     * "scheme://host:port", with the host encoded as a URI host.
     */
    public static String getEncodeUrl(String scheme, String host, int port) {
        return UriComponentsBuilder.newInstance().scheme(scheme).host(host).port(port).encode().toUriString();
    }

    /**
     * "scheme://address:port" as given, e.g. ("http", "10.0.0.1", 80) gives "http://10.0.0.1:80".
     */
    public static String buildUrl(String scheme, String address, int port) {
        return scheme + "://" + address + ":" + port;
    }

    /**
     * The client address: the first X-Forwarded-For entry, else X-Real-IP, else the peer address.
     */
    public static String getIpAddr(HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        if (StringUtils.hasText(forwarded)) return forwarded.split(",")[0].trim();
        String realIp = request.getHeader("X-Real-IP");
        return StringUtils.hasText(realIp) ? realIp : request.getRemoteAddr();
    }

    /**
     * Browser name from the User-Agent, "Unknown" when none matches. Edge and Opera are tested
     * before Chrome and Chrome before Safari, since their agents also name the later ones.
     */
    public static String getBrowser(HttpServletRequest request) {
        String agent = userAgent(request);
        if (agent.contains("edg")) return "Edge";
        if (agent.contains("opr") || agent.contains("opera")) return "Opera";
        if (agent.contains("chrome")) return "Chrome";
        if (agent.contains("firefox")) return "Firefox";
        if (agent.contains("safari")) return "Safari";
        if (agent.contains("msie") || agent.contains("trident")) return "IE";
        return "Unknown";
    }

    /**
     * Operating system from the User-Agent, "Unknown" when none matches. Android and iOS are tested
     * before Linux and Mac OS, since their agents also name those.
     */
    public static String getPlatform(HttpServletRequest request) {
        String agent = userAgent(request);
        if (agent.contains("android")) return "Android";
        if (agent.contains("iphone") || agent.contains("ipad")) return "iOS";
        if (agent.contains("windows")) return "Windows";
        if (agent.contains("mac os")) return "Mac OS";
        if (agent.contains("linux")) return "Linux";
        return "Unknown";
    }

    private static String userAgent(HttpServletRequest request) {
        return Objects.toString(request.getHeader("User-Agent"), "").toLowerCase();
    }
}

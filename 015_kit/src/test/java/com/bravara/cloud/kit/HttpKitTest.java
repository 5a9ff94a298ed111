/*
 * Covers HttpKit's string helpers for URI templates with {name}, environment templates with
 * #name#, query strings and URL parts, and what it reads from request headers: client IP, Ajax
 * flag, browser and platform. The last test checks ServletKit's download header. Requests and
 * responses are Spring's mock servlet objects.
 */
package com.bravara.cloud.kit;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.entry;

class HttpKitTest {
    /**
     * Builds the key-value pair that combineEnvTemplate takes, through its setters.
     */
    private static KeyValue keyValue(String key, Object value) {
        KeyValue keyValue = new KeyValue();
        keyValue.setKey(key);
        keyValue.setValue(value);
        return keyValue;
    }

    @Test
    void fillsAndReadsUriTemplates() {
        assertThat(HttpKit.isUriTemplate("/users/{id}")).isTrue();
        assertThat(HttpKit.isUriTemplate("/users/7")).isFalse();
        // Each {name} is matched against the path segment in the same place, giving "id"→"7" and
        // "no"→"x1".
        assertThat(HttpKit.extractUriTemplate("/users/{id}/orders/{no}", "/users/7/orders/x1"))
                .containsOnly(entry("id", "7"), entry("no", "x1"));
        // A path that does not fit the template throws IllegalStateException rather than returning
        // an empty map.
        assertThatThrownBy(() -> HttpKit.extractUriTemplate("/users/{id}", "/groups/7")).isInstanceOf(IllegalStateException.class);

        Map<String, String> params = new HashMap<>();
        params.put("id", "7");
        // Placeholders with no value in the map are kept as they are, and a null map leaves the
        // template unchanged.
        assertThat(HttpKit.combineUriTemplate("/users/{id}/{other}", params)).isEqualTo("/users/7/{other}");
        assertThat(HttpKit.combineUriTemplate("/users/{id}", null)).isEqualTo("/users/{id}");
    }

    @Test
    void fillsEnvTemplates() {
        // Each #name# is replaced from the list, with values turned into text (8080 becomes
        // "8080"); a marker with no entry, like #stage#, stays.
        assertThat(HttpKit.combineEnvTemplate("http://#host#:#port#/#stage#/a",
                Arrays.asList(keyValue("host", "10.0.0.1"), keyValue("port", 8080))))
                .isEqualTo("http://10.0.0.1:8080/#stage#/a");
        assertThat(HttpKit.combineEnvTemplate("/#stage#", null)).isEqualTo("/#stage#");
    }

    @Test
    void parsesQueriesAndUrls() {
        // Repeated keys gather their values in order ("a" gets "1" and "2"), values are
        // percent-decoded ("x%20y" becomes "x y"), a key without "=" gets "", and keys keep the
        // order they first appear in.
        assertThat(HttpKit.getQueryParams("a=1&b=x%20y&a=2&flag"))
                .containsExactly(entry("a", Arrays.asList("1", "2")), entry("b", Arrays.asList("x y")), entry("flag", Arrays.asList("")));
        // An empty query string gives an empty map, not null.
        assertThat(HttpKit.getQueryParams("")).isEmpty();
        String url = "http://10.0.0.1:8080/api/users?id=1";
        String hostname = HttpKit.getHostname(url);
        // The hostname includes scheme, host, port and a trailing slash, so removing it leaves the
        // path without a leading slash.
        assertThat(hostname).isEqualTo("http://10.0.0.1:8080/");
        assertThat(url.replaceAll(hostname, "")).isEqualTo("api/users?id=1");
        // The port is always written, even 80 for http.
        assertThat(HttpKit.buildUrl("http", "10.0.0.1", 80)).isEqualTo("http://10.0.0.1:80");
        assertThat(HttpKit.getEncodeUrl("https", "svc.local", 8443)).isEqualTo("https://svc.local:8443");
    }

    @Test
    void readsClientFromRequestHeaders() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setRemoteAddr("192.0.2.9");
        // With no forwarding header the remote address is the client IP.
        assertThat(HttpKit.getIpAddr(request)).isEqualTo("192.0.2.9");
        assertThat(HttpKit.isAjaxWithRequest(request)).isFalse();
        // No User-Agent header gives "Unknown".
        assertThat(HttpKit.getBrowser(request)).isEqualTo("Unknown");

        request.addHeader("X-Forwarded-For", "198.51.100.1, 10.0.0.2");
        request.addHeader("X-Requested-With", "XMLHttpRequest");
        request.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/90.0 Safari/537.36");
        // X-Forwarded-For wins over the remote address, and only its first entry, the originating
        // client, is taken.
        assertThat(HttpKit.getIpAddr(request)).isEqualTo("198.51.100.1");
        assertThat(HttpKit.isAjaxWithRequest(request)).isTrue();
        // This agent string names both Chrome and Safari, yet Chrome is reported.
        assertThat(HttpKit.getBrowser(request)).isEqualTo("Chrome");
        assertThat(HttpKit.getPlatform(request)).isEqualTo("Windows");

        MockHttpServletRequest phone = new MockHttpServletRequest();
        phone.addHeader("User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 14_0 like Mac OS X) AppleWebKit/605.1.15 Version/14.0 Mobile Safari/604.1");
        assertThat(HttpKit.getBrowser(phone)).isEqualTo("Safari");
        // The iPhone agent says "like Mac OS X" but is reported as iOS, with Safari as the
        // browser.
        assertThat(HttpKit.getPlatform(phone)).isEqualTo("iOS");
    }

    @Test
    void downloadHeaderWithoutUserAgentKeepsFileName() {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // With no User-Agent the file name is written unencoded inside quotes.
        ServletKit.setFileDownloadHeader(new MockHttpServletRequest(), response, "a.txt");
        assertThat(response.getHeader("Content-Disposition")).isEqualTo("attachment; filename=\"a.txt\"");
    }
}

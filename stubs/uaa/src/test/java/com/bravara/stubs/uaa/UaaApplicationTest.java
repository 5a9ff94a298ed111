package com.bravara.stubs.uaa;

import com.bravara.stubs.rs.ResourceServerApp;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.jwt.JwtHelper;
import org.springframework.security.jwt.crypto.sign.MacSigner;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UaaApplicationTest {
    private static ConfigurableApplicationContext uaa, resourceServer;
    private static String tokenUri, apiUri;
    private final TestRestTemplate rest = new TestRestTemplate();
    private final ObjectMapper json = new ObjectMapper();

    @BeforeAll
    static void start() {
        uaa = new SpringApplicationBuilder(UaaApplication.class)
                .run("--server.port=0", "--spring.cloud.consul.enabled=false");
        resourceServer = new SpringApplicationBuilder(ResourceServerApp.class)
                .properties("spring.config.name=resource", "server.port=0").run();
        tokenUri = "http://127.0.0.1:" + uaa.getEnvironment().getProperty("local.server.port") + "/uaa/oauth/token";
        apiUri = "http://127.0.0.1:" + resourceServer.getEnvironment().getProperty("local.server.port") + "/api/v1/me";
    }

    @AfterAll
    static void stop() {
        resourceServer.close();
        uaa.close();
    }

    private ResponseEntity<JsonNode> token(String... form) {
        MultiValueMap<String, String> body = new LinkedMultiValueMap<>();
        for (int i = 0; i < form.length; i += 2) body.add(form[i], form[i + 1]);
        return rest.postForEntity(tokenUri, new HttpEntity<>(body, new HttpHeaders()), JsonNode.class);
    }

    private ResponseEntity<String> api(String token) {
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(token);
        return rest.exchange(apiUri, HttpMethod.GET, new HttpEntity<>(headers), String.class);
    }

    private Map<?, ?> claims(String jwt) throws Exception {
        return json.readValue(JwtHelper.decode(jwt).getClaims(), Map.class);
    }

    @Test
    void passwordAndClientCredentialsTokensAreAcceptedByAResourceServer() throws Exception {
        JsonNode user = token("grant_type", "password", "client_id", "gateway", "client_secret", "gateway-secret",
                "username", "admin", "password", "admin123").getBody();
        String access = user.get("access_token").asText();
        Map<?, ?> claims = claims(access);
        assertEquals("admin", claims.get("user_name"));
        assertEquals("gateway", claims.get("client_id"));
        assertTrue(claims.get("authorities").toString().contains("ROLE_ADMIN"));
        assertTrue(claims.get("scope").toString().contains("all"));
        assertTrue(user.has("refresh_token") && user.has("expires_in"));
        assertEquals("admin", api(access).getBody());

        String client = token("grant_type", "client_credentials", "client_id", "account",
                "client_secret", "account-secret").getBody().get("access_token").asText();
        assertEquals("account", claims(client).get("client_id"));
        assertEquals(HttpStatus.OK, api(client).getStatusCode());

        String refreshed = token("grant_type", "refresh_token", "client_id", "gateway", "client_secret",
                "gateway-secret", "refresh_token", user.get("refresh_token").asText()).getBody().get("access_token").asText();
        assertEquals("admin", api(refreshed).getBody());
    }

    @Test
    void foreignSignaturesUnknownUsersAndBadSecretsAreRefused() throws Exception {
        String forged = JwtHelper.encode("{\"user_name\":\"admin\",\"client_id\":\"gateway\",\"scope\":[\"all\"],"
                + "\"authorities\":[\"ROLE_ADMIN\"],\"exp\":4102444800}", new MacSigner("another-key")).getEncoded();
        assertEquals(HttpStatus.UNAUTHORIZED, api(forged).getStatusCode());
        assertEquals(HttpStatus.UNAUTHORIZED, rest.getForEntity(apiUri, String.class).getStatusCode());

        ResponseEntity<JsonNode> unknown = token("grant_type", "password", "client_id", "gateway",
                "client_secret", "gateway-secret", "username", "nobody", "password", "admin123");
        assertEquals(HttpStatus.BAD_REQUEST, unknown.getStatusCode());
        assertEquals("invalid_grant", unknown.getBody().get("error").asText());
        assertEquals(HttpStatus.UNAUTHORIZED, token("grant_type", "client_credentials", "client_id", "gateway",
                "client_secret", "wrong").getStatusCode());

        String keyUri = tokenUri + "_key";
        assertEquals(HttpStatus.UNAUTHORIZED, rest.getForEntity(keyUri, String.class).getStatusCode());
        assertEquals("bravara-uaa-jwt-hmac-signing-key-2026", rest.withBasicAuth("gateway", "gateway-secret")
                .getForObject(keyUri, JsonNode.class).get("value").asText());
    }
}

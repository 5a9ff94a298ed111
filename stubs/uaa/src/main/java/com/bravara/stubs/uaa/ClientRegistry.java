/*
 * STAND-IN part: the client registry of the authorization server, only the calls the admin service's SignClient makes
 * (apps registered in the console: client id, secret, token validity, API grants per stage, bound user). Apps are kept
 * in memory. Each app also goes to the Redis hash bravara:uaa:app (field = client id, the ClientDetail JSON that the
 * services' ClientCacheHelper reads), and a client_credentials token of a registered app carries its grants as
 * authorities "<STAGE>:<apiId>". The endpoints (/uaa/clients/**) take a bearer token of this server.
 */
package com.bravara.stubs.uaa;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.Data;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.security.oauth2.provider.ClientDetails;
import org.springframework.security.oauth2.provider.NoSuchClientException;
import org.springframework.security.oauth2.provider.client.BaseClientDetails;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping("/clients")
public class ClientRegistry {
    static final String CACHE = "bravara:uaa:app";
    /** registered apps by id, in registration order */
    private final Map<String, App> apps = new LinkedHashMap<>();
    private final Map<String, ClientDetails> configured = new LinkedHashMap<>();
    private final StringRedisTemplate redis;
    private final ObjectMapper json = new ObjectMapper();

    @Data
    public static class Grant {
        private String id, stage, apiId;
    }

    /** An app as the services' ClientDetail reads it; the secret and the bound user are not shown. */
    @Data
    public static class App {
        private String id, clientId;
        private Integer accessTokenValidity, refreshTokenValidity;
        private List<Grant> authorities = new ArrayList<>();
        @JsonIgnore
        private String secret, username;
    }

    ClientRegistry(UaaApplication.UaaProperties properties, StringRedisTemplate redis) {
        this.redis = redis;
        for (UaaApplication.Client c : properties.getClients()) {
            BaseClientDetails d = new BaseClientDetails(c.getClientId(), null, String.join(",", c.getScopes()),
                    String.join(",", c.getGrantTypes()), String.join(",", c.getAuthorities()));
            d.setClientSecret(UaaApplication.AuthorizationServer.encoded(c.getSecret()));
            d.setRegisteredRedirectUri(new java.util.HashSet<>(c.getRedirectUris()));
            if (c.isAutoApprove()) d.setAutoApproveScopes(d.getScope());
            d.setAccessTokenValiditySeconds(c.getAccessTokenValidity());
            d.setRefreshTokenValiditySeconds(c.getRefreshTokenValidity());
            configured.put(c.getClientId(), d);
        }
    }

    /** The client of the settings, else the registered app with that client id (its grants as authorities). */
    synchronized ClientDetails load(String clientId) {
        if (configured.containsKey(clientId)) return configured.get(clientId);
        App app = apps.values().stream().filter(a -> clientId.equals(a.getClientId())).findFirst()
                .orElseThrow(() -> new NoSuchClientException("No client with requested id: " + clientId));
        BaseClientDetails d = new BaseClientDetails(clientId, null, "all", "client_credentials,password,refresh_token",
                app.getAuthorities().stream().map(g -> g.getStage() + ":" + g.getApiId()).collect(Collectors.joining(",")));
        d.setClientSecret(app.getSecret() == null ? null : "{noop}" + app.getSecret());
        d.setAccessTokenValiditySeconds(app.getAccessTokenValidity());
        d.setRefreshTokenValiditySeconds(app.getRefreshTokenValidity());
        return d;
    }

    private App app(String id) {
        App app = apps.get(id);
        if (app == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "应用\"" + id + "\"不存在");
        return app;
    }

    /** Writes the app to the services' client cache (or drops it), keyed by client id. */
    private App cache(App app) {
        try {
            redis.opsForHash().put(CACHE, app.getClientId(), json.writeValueAsString(app));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
        return app;
    }

    @GetMapping("/{id}")
    public synchronized App findOne(@PathVariable String id) {
        return apps.get(id);
    }

    /** A page of the apps, those bound to username when one is given (the body is the services' Page). */
    @PostMapping("/data")
    public synchronized Map<String, Object> data(@RequestBody Map<String, Object> page, @RequestParam(required = false) String username) {
        List<App> all = apps.values().stream().filter(a -> username == null || username.equals(a.getUsername()))
                .collect(Collectors.toList());
        int number = Math.max(1, ((Number) page.getOrDefault("pageNumber", 1)).intValue());
        int size = Math.max(1, ((Number) page.getOrDefault("pageSize", 20)).intValue());
        page.put("totalElements", all.size());
        page.put("totalPages", (all.size() + size - 1) / size);
        page.put("content", all.subList(Math.min(all.size(), (number - 1) * size), Math.min(all.size(), number * size)));
        return page;
    }

    /** Registers an app (its grants too) or changes its client id and token validity. */
    @PostMapping
    public synchronized App save(@RequestBody App body) {
        if (!StringUtils.hasText(body.getClientId())) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "clientId不能为空");
        boolean taken = configured.containsKey(body.getClientId()) || apps.values().stream()
                .anyMatch(a -> a.getClientId().equals(body.getClientId()) && !a.getId().equals(body.getId()));
        if (taken) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "应用\"" + body.getClientId() + "\"已存在");
        App app = StringUtils.hasText(body.getId()) ? app(body.getId()) : body;
        if (app == body) {
            app.setId(UUID.randomUUID().toString());
            app.getAuthorities().forEach(g -> g.setId(UUID.randomUUID().toString()));
            apps.put(app.getId(), app);
        } else if (!app.getClientId().equals(body.getClientId())) {
            redis.opsForHash().delete(CACHE, app.getClientId());
        }
        app.setClientId(body.getClientId());
        app.setAccessTokenValidity(body.getAccessTokenValidity());
        app.setRefreshTokenValidity(body.getRefreshTokenValidity());
        return cache(app);
    }

    @PutMapping("/{id}/secret")
    public synchronized void updateClientSecret(@PathVariable String id, @RequestParam String clientSecret) {
        if (!StringUtils.hasText(clientSecret)) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "密钥不能为空");
        app(id).setSecret(clientSecret);
    }

    @DeleteMapping("/{id}")
    public synchronized void delete(@PathVariable String id) {
        redis.opsForHash().delete(CACHE, app(id).getClientId());
        apps.remove(id);
    }

    /** The app's grants of that stage become the given APIs. */
    @PostMapping("/{id}/apis")
    public synchronized void bindApi(@PathVariable String id, @RequestParam String stage, @RequestBody List<String> apiIds) {
        App app = app(id);
        app.getAuthorities().removeIf(g -> stage.equals(g.getStage()));
        apiIds.forEach(apiId -> {
            Grant grant = new Grant();
            grant.setId(UUID.randomUUID().toString());
            grant.setStage(stage);
            grant.setApiId(apiId);
            app.getAuthorities().add(grant);
        });
        cache(app);
    }

    @PostMapping("/{id}/apis/unbind")
    public synchronized void unBindApi(@PathVariable String id, @RequestBody List<Grant> grants) {
        App app = app(id);
        app.getAuthorities().removeIf(g -> grants.stream()
                .anyMatch(x -> Objects.equals(x.getStage(), g.getStage()) && Objects.equals(x.getApiId(), g.getApiId())));
        cache(app);
    }

    @PostMapping("/{id}/user")
    public synchronized void bindUser(@PathVariable String id, @RequestParam String username) {
        app(id).setUsername(username);
    }
}

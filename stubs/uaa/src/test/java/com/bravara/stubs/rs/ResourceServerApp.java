package com.bravara.stubs.rs;

import java.security.Principal;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableResourceServer;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/** A resource server set up as the services are: @EnableResourceServer plus security.oauth2.resource.jwt.*. */
@SpringBootApplication
@EnableResourceServer
@RestController
public class ResourceServerApp {
    @GetMapping("/api/v1/me")
    public String me(Principal principal) {
        return principal.getName();
    }
}

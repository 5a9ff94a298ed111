/*
 * Starts a web server on a random port with WebMvcAutoConfiguration and a probe controller, then
 * checks from outside, over HTTP, the behaviour that configuration adds. The tests cover how JSON
 * is written and how thrown exceptions become status codes plus a JSON error body when the request
 * is marked as AJAX. They also cover the error view given to other requests, and calls through the
 * injected RestTemplate to a named service. The ajax helper adds the marker header, and the last
 * test points the service name at this same server through a Ribbon property before calling it.
 */
package com.bravara.cloud.config.web;

import com.bravara.cloud.kit.json.JSON;
import com.fasterxml.jackson.databind.JsonNode;
import com.netflix.config.ConfigurationManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.annotation.Resource;
import javax.validation.ConstraintViolationException;
import javax.validation.Validation;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.SneakyThrows;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.ModelAndView;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * 008's WebMvcAutoConfiguration as a service imports it, over HTTP.
 */
@SpringBootTest(classes = WebMvcAutoConfigurationTest.WebApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class WebMvcAutoConfigurationTest {
    /**
     * Client bound to the random port, so relative paths such as "/bean" reach this server.
     */
    @Resource
    private TestRestTemplate http;
    /**
     * Needed only to build the server list for the named service svc.
     */
    @LocalServerPort
    private int port;

    @Test
    void writesJsonWithTheProjectMapper() {
        JsonNode body = JSON.read(http.getForObject("/bean", String.class));
        // The controller builds the date from this same pattern, so equality shows the mapper
        // writes dates in that format.
        assertThat(body.get("date").asText()).isEqualTo("2020-01-02 03:04:05");
        // empty is null in the probe, and the missing key shows that null fields are left out of
        // the body.
        assertThat(body.has("empty")).isFalse();
    }

    @Test
    void turnsExceptionsIntoTheJsonErrorBody() {
        ResponseEntity<String> illegal = ajax("/illegal", HttpMethod.GET);
        // An IllegalArgumentException becomes 400, with the exception message as message and the
        // status reason phrase as error.
        assertThat(illegal.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        JsonNode body = JSON.read(illegal.getBody());
        assertThat(body.get("success").asBoolean()).isFalse();
        assertThat(body.get("code").asInt()).isEqualTo(400);
        assertThat(body.get("message").asText()).isEqualTo("bad input");
        assertThat(body.get("error").asText()).isEqualTo("Bad Request");

        // name is a required parameter and none is sent, so binding fails with 400.
        assertThat(ajax("/param", HttpMethod.GET).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        // /bean maps only GET, so a POST gets 405.
        assertThat(ajax("/bean", HttpMethod.POST).getStatusCode()).isEqualTo(HttpStatus.METHOD_NOT_ALLOWED);
        // An AccessDeniedException comes back as 401 here, not 403.
        assertThat(ajax("/denied", HttpMethod.GET).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        ResponseEntity<String> violation = ajax("/violation", HttpMethod.GET);
        assertThat(violation.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        // The message joins the violating property path with the constraint message: name plus
        // required gives "name required".
        assertThat(JSON.read(violation.getBody()).get("message").asText()).isEqualTo("name required");
    }

    @Test
    void nonAjaxRequestGetsTheErrorView() {
        // Called directly with a request that lacks the AJAX header, so the resolver builds a view
        // instead of a JSON body.
        ModelAndView view = new DefaultHandlerExceptionResolver().doResolveException(new MockHttpServletRequest(),
                new MockHttpServletResponse(), null, new IllegalStateException("closed"));
        // For an IllegalStateException the view name is error/500 even though the status and the
        // model code are 400.
        assertThat(view.getViewName()).isEqualTo("error/500");
        assertThat(view.getStatus()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(view.getModel()).containsEntry("code", 400).containsEntry("error", "closed");
        // An exception type the resolver does not map gives null instead of a view.
        assertThat(new DefaultHandlerExceptionResolver().doResolveException(new MockHttpServletRequest(),
                new MockHttpServletResponse(), null, new RuntimeException("other"))).isNull();
    }

    @Test
    void loadBalancedRestTemplateReachesTheServiceAndPassesItsErrorStatusOn() {
        // the service "svc" is this server
        ConfigurationManager.getConfigInstance().setProperty("svc.ribbon.listOfServers", "localhost:" + port);
        assertThat(http.getForObject("/remote?path=hello", String.class)).isEqualTo("hi");
        ResponseEntity<String> missing = ajax("/remote?path=missing", HttpMethod.GET);
        // The remote 404 comes back as this server's own status, with 404 in the JSON code.
        assertThat(missing.getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(JSON.read(missing.getBody()).get("code").asInt()).isEqualTo(404);
    }

    /**
     * Sends X-Requested-With: XMLHttpRequest so the server treats the call as AJAX and answers
     * with the JSON error body.
     */
    private ResponseEntity<String> ajax(String path, HttpMethod method) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-Requested-With", "XMLHttpRequest");
        return http.exchange(path, method, new HttpEntity<>(headers), String.class);
    }

    /**
     * DataSource auto-configuration is excluded so the context starts without a database.
     */
    @Configuration
    @EnableAutoConfiguration(exclude = DataSourceAutoConfiguration.class)
    @Import({WebMvcAutoConfiguration.class, ProbeController.class})
    static class WebApplication {
    }

    @RestController
    static class ProbeController {
        /**
         * No RestTemplate bean is declared in this file; the tests expect this one to resolve
         * service names such as svc.
         */
        @Resource
        private RestTemplate restTemplate;

        @GetMapping("/bean")
        @SneakyThrows
        public Probe bean() {
            // Only date is set, so empty and name stay null.
            return new Probe().setDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2020-01-02 03:04:05"));
        }

        @GetMapping("/illegal")
        public String illegal() {
            throw new IllegalArgumentException("bad input");
        }

        @GetMapping("/denied")
        public String denied() {
            throw new AccessDeniedException("denied");
        }

        @GetMapping("/param")
        public String param(@RequestParam String name) {
            return name;
        }

        @GetMapping("/violation")
        public String violation() {
            // A fresh Probe has a null name, so validation yields one violation, on name.
            throw new ConstraintViolationException(Validation.buildDefaultValidatorFactory().getValidator().validate(new Probe()));
        }

        @GetMapping("/hello")
        public String hello() {
            return "hi";
        }

        @GetMapping("/remote")
        public String remote(@RequestParam String path) {
            return restTemplate.getForObject("http://svc/" + path, String.class);
        }
    }

    @Data
    @lombok.experimental.Accessors(chain = true)
    static class Probe {
        private Date date;
        private String empty;
        /**
         * The only constraint on Probe; its message feeds the "name required" check.
         */
        @NotNull(message = "required")
        private String name;
    }
}

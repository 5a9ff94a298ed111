/*
 * Starts a service the way the framework's users would, with the resource server enabled and the
 * web MVC configuration and both load balancers imported. Its controllers and its bean each carry
 * framework annotations to exercise. These are API documentation and authority checks, open paths,
 * operation logging with a repeat-submit limit, and method validation.
 */
package com.bravara.cloud.framework;

import com.bravara.cloud.BravaraCloudApplication;
import com.bravara.cloud.core.annotation.EnableValidate;
import com.bravara.cloud.core.annotation.HasAuthorize;
import com.bravara.cloud.core.annotation.LimitSubmit;
import com.bravara.cloud.core.annotation.Log;
import com.bravara.cloud.core.annotation.WebMvcAutoConfiguration;
import com.bravara.cloud.core.api.annotation.ApiDoc;
import com.bravara.cloud.core.api.annotation.AutoApi;
import com.bravara.cloud.core.api.annotation.Param;
import com.bravara.cloud.core.aspectj.LogMessageObject;
import com.bravara.cloud.core.aspectj.LogUitls;
import com.bravara.cloud.core.loadbalancer.ConsulLoadBalancer;
import com.bravara.cloud.core.loadbalancer.RibbonLoadBalancer;
import com.bravara.cloud.domain.enums.ParamPosition;
import com.bravara.cloud.security.oauth2.config.annotation.web.config.EnableResourceServer;
import com.bravara.cloud.security.oauth2.config.annotation.web.config.ResourceSecurityMatchAdapter;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * A service as the framework's users write one: @BravaraCloudApplication, the resource server and the
 * web MVC configuration, with one controller per job.
 */
@BravaraCloudApplication
@EnableResourceServer
@Import({WebMvcAutoConfiguration.class, RibbonLoadBalancer.class, ConsulLoadBalancer.class})
public class FrameworkApplication {

    @Bean
    public ResourceSecurityMatchAdapter resourceSecurityMatchAdapter() {
        // Paths under /api/v1/open are permitted for all and the rest of /api/v1 needs
        // authorization; the first pattern lies inside the second.
        return new ResourceSecurityMatchAdapter().setPermitAll("/api/v1/open/**").setAuthorize("/api/v1/**");
    }

    @AutoApi("测试")
    @RestController
    @RequestMapping("/api/v1/demo")
    public static class DemoController {

        /**
         * The id is documented as a path parameter, matching the {id} in the mapping.
         */
        @ApiDoc(name = "按钮", params = @Param(name = "id", position = ParamPosition.PATH))
        @HasAuthorize("RES:btn")
        @GetMapping("/{id}")
        public String button(@PathVariable String id) {
            return id;
        }
    }

    @RestController
    public static class OpenController {

        /**
         * One mapping sits under the open prefix and the other lies outside /api/v1 altogether.
         */
        @GetMapping({"/api/v1/open/ping", "/lb/ping"})
        public String ping() {
            return "pong";
        }

        /**
         * Logged under the given name and content, with extra detail that the body adds through
         * LogUitls; LimitSubmit sets an expiry of 2 for repeated submits.
         */
        @Log(name = "提交", content = "默认")
        @LimitSubmit(expireTime = 2)
        @PostMapping("/submit")
        public String submit() {
            LogUitls.putArgs(LogMessageObject.Info("提交了订单"));
            return "ok";
        }
    }

    @Component
    public static class OrderService {

        /**
         * The annotation names order_ctl for this method; the body itself does no checking.
         */
        @EnableValidate("order_ctl")
        public String place(Order order) {
            return "placed";
        }
    }

    // Holds a single amount fixed at construction.
    public static class Order {
        private final int amount;

        public Order(int amount) {
            this.amount = amount;
        }
    }
}

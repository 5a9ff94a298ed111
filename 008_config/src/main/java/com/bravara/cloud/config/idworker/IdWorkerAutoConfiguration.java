package com.bravara.cloud.config.idworker;

import com.bravara.cloud.kit.IdGenerator;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The {@link IdGenerator} that the RPC transactions, the API route refresh and the log listeners inject.
 */
@Configuration(proxyBeanMethods = false)
public class IdWorkerAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public IdGenerator idGenerator(@Value("${spring.idworker.worker-id:0}") long workerId) {
        return new IdWorker(workerId);
    }
}

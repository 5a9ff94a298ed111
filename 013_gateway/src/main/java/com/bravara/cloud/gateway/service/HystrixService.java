/*
 * Saves a fault-tolerance (Hystrix) setting from its BaseHystrix form, and makes its API list the
 * exact set of Apis bound to it. The converted setting is saved first. Then every Api that points
 * at it is unbound, and each listed API, matched by sn and stage, is bound to it with a fresh
 * lastModifiedDate.
 */
package com.bravara.cloud.gateway.service;

import com.bravara.cloud.data.jpa.BaseService;
import com.bravara.cloud.data.jpa.specification.bean.Condition;
import com.bravara.cloud.domain.api.BaseApi;
import com.bravara.cloud.domain.api.BaseHystrix;
import com.bravara.cloud.gateway.domain.Hystrix;
import com.bravara.cloud.kit.reflection.BeanConvertKit;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 服务容错配置 Service
 */
@Service
@Profile("mysql")
public class HystrixService extends BaseService<Hystrix, String> {
    private static final Logger log = LoggerFactory.getLogger(HystrixService.class);
    @Resource
    private ApiService apiService;

    @Transactional(rollbackFor = Exception.class)
    public void save(BaseHystrix baseHystrix) {
        // If the conversion yields null, nothing is saved or changed.
        Optional.ofNullable(BeanConvertKit.convert(baseHystrix, Hystrix.class))
                // Saved first: the bulk updates below refer to the saved (managed) entity.
                .map(hystrix -> save(hystrix))
                .ifPresent(hystrix -> {
                    // Unbinding must run before binding, because in reverse order the clear would
                    // wipe out the new links. Example: the setting is bound to A and B, and the
                    // list holds B and C. After both steps, B and C point here, and A has a null
                    // hystrix with its lastModifiedDate untouched.
                    String id = hystrix.getId();
                    log.debug("更新熔断配置[{}]", id);
                    // unbind all
                    apiService.updateByProperty(
                            Condition.build().eq("hystrix", hystrix),
                            Condition.build().eq("hystrix", null)
                    );

                    // A null or empty list leaves this setting bound to no API.
                    List<BaseApi> apis = baseHystrix.getBaseApis();
                    if (CollectionUtils.isNotEmpty(apis)) {
                        log.debug("熔断配置[{}]绑定{}个API", id, apis.size());
                        apis.forEach(api ->
                                // bind to api
                                apiService.updateByProperty(
                                        Condition.build().eq("sn", api.getSn()).eq("stage", api.getStage()),
                                        Condition.build().eq("hystrix", hystrix).eq("lastModifiedDate", new Date())
                                )
                        );
                    }
                });
    }
}

/*
 * Builds gateway route views of APIs and distributes them. get loads an Api with its group stages
 * and strategies initialized. When a version is given, get resolves the matching stage copy, then
 * converts it with Api.translate for the stage. publish writes or removes each route in a
 * per-stage Redis hash straight away. It then schedules a stream message one second later on a
 * shared Timer, and for UPDATE events it also runs the MQTT publish chain for that stage.
 */
package com.bravara.cloud.admin.service.apis.impl;

import com.bravara.cloud.admin.domain.apis.Api;
import com.bravara.cloud.admin.service.apis.IApi;
import com.bravara.cloud.admin.service.apis.IRouteRefresh;
import com.bravara.cloud.admin.support.ApplicationCommon;
import com.bravara.cloud.admin.support.MqttPublishChain;
import com.bravara.cloud.cache.provider.RedisHashCache;
import com.bravara.cloud.data.jpa.specification.bean.Condition;
import com.bravara.cloud.domain.api.BaseApi;
import com.bravara.cloud.domain.enums.Stage;
import com.bravara.cloud.dto.message.ApiEventMessage;
import com.bravara.cloud.exception.ServiceException;
import com.bravara.cloud.kit.IdGenerator;
import com.bravara.cloud.rpc.config.annotation.RpcReference;
import com.bravara.cloud.rpc.transaction.annotation.TxStart;
import com.bravara.cloud.service.api.IApiRoute;
import com.bravara.cloud.service.oauth2.IClientApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.Resource;

import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

@Service
public class ApiRouteRefresh implements IRouteRefresh {
    private static final Logger log = LoggerFactory.getLogger(ApiRouteRefresh.class);
    /**
     * One static Timer runs every delayed send on a single background thread, so a slow send holds
     * up the tasks queued behind it.
     */
    private static final Timer TIMER = new Timer();
    @Resource
    private IApi apiService;
    @Resource
    private IdGenerator idGenerator;
    @Resource
    private RedisHashCache<BaseApi> apiCache;
    @RpcReference
    private IApiRoute apiRouteService;
    @RpcReference
    private IClientApi clientApiService;

    @Override
    public BaseApi get(String id, Stage stage, String ver) {
        // Forces the group's stages and the strategy list to load while the entity is still
        // attached, so both can be read after the lookup returns.
        apiService.setLazyInitializer(lazyApi -> {
            Api _api = (Api) lazyApi;
            Hibernate.initialize(_api.getGroup().getGroupStages());
            Hibernate.initialize(_api.getApiStrategies());
        });
        // Without a version, the id is loaded directly. With one, the children whose parentId
        // equals the id are filtered by stage and version, and no match throws ServiceException.
        Api api = StringUtils.isEmpty(ver) ?
                apiService.findById(id) :
                apiService.findAll(Condition.build().eq("parentId", id)).stream()
                        .filter(_api -> stage.equals(_api.getApiStage().getStage()))
                        .filter(_api -> ver.equals(_api.getApiStage().getVer()))
                        .findFirst()
                        .orElseThrow(ServiceException::new);
        // Guards the direct findById branch, because the versioned branch already throws when
        // nothing matches.
        Assert.notNull(api, "ID\"" + id + "\"不存在");
        // A parentId other than "-1" marks a copy. Its strategies are replaced by a new list
        // copied from the parent, because strategies are bound to the parent definition.
        if (!"-1".equals(api.getParentId())) {
            Api parent = apiService.findById(api.getParentId());
            api.setApiStrategies(new ArrayList<>(parent.getApiStrategies()));
        }
        // The requested id becomes the sn. A version lookup therefore yields a route labeled with
        // the parent id, not the copy's own id.
        return Api.translate.apply((Api) api.setSn(id), stage);
    }

    @Override
    @TxStart
    public void publish(List<BaseApi> apis, ApiEventMessage.Type type) {
        apis.forEach(api -> {
            ApiEventMessage apiEventMessage = new ApiEventMessage()
                    .setId(idGenerator.nextId())
                    .setType(type)
                    .setApi(api);

            // REMOVE deletes the stage hash entry for the sn, and every other type overwrites it.
            // The cache changes at once, while the stream message waits a second.
            if (ApiEventMessage.Type.REMOVE.equals(type)) {
                apiCache.remove("bravara:api:routes:" + api.getStage(), api.getSn());
            } else {
                // 新增,更新
                apiCache.put("bravara:api:routes:" + api.getStage(), api.getSn(), api);
            }
            // 发送MQ
            TIMER.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Catching RuntimeException keeps the shared Timer thread alive. An uncaught
                    // exception would cancel the Timer, and every later schedule call would then
                    // fail.
                    try {
                        ApplicationCommon.getApiMessageStreamClient().apiRouteStreamOutput()
                                .send(apiEventMessage.toMessage());
                    } catch (RuntimeException e) {
                        log.error("Delayed API route message send failed", e);
                    }
                }
            }, 1000);
            // Only UPDATE runs the MQTT chain, once per API in the list, so a batch of three
            // updates for one stage runs it three times.
            if (ApiEventMessage.Type.UPDATE.equals(type)) {
                // 发布更改事务
                MqttPublishChain.execute(api.getStage());
            }
        });
    }
}

/*
 * Consumes route acknowledgements from the routing nodes. When one reports an error, it reverses
 * the stage flag and the per-stage route cache entry for that API according to the message type,
 * then publishes a system notice carrying the error text.
 */
package com.bravara.cloud.admin.listener;

import com.bravara.cloud.admin.service.apis.IApiStage;
import com.bravara.cloud.cache.provider.RedisHashCache;
import com.bravara.cloud.domain.api.BaseApi;
import com.bravara.cloud.domain.enums.MsgType;
import com.bravara.cloud.domain.enums.Stage;
import com.bravara.cloud.dto.message.ApiEventMessage;
import com.bravara.cloud.helpers.MessageHelper;
import com.bravara.cloud.message.ApiLogStreamClient;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.annotation.EnableBinding;
import org.springframework.cloud.stream.annotation.StreamListener;
import org.springframework.util.StringUtils;

/**
 * Desc：Api通知接收
 */
@EnableBinding({ApiMessageStreamClient.class, ApiLogStreamClient.class})
public class ApiMessageStreamListener {
    private static final Logger log = LoggerFactory.getLogger(ApiMessageStreamListener.class);

    @Resource
    private IApiStage apiStageService;
    @Resource
    private RedisHashCache<BaseApi> apiCache;

    /**
     * 事务处理
     *
     * @param apiMessage
     */
    @StreamListener(ApiMessageStreamClient.ROUTE_ACK_INPUT)
    public void apiRouteAckStreamClient(ApiEventMessage apiMessage) {
        BaseApi api = apiMessage.getApi();
        String error = apiMessage.getError();
        // An acknowledgement without error text needs no action; only failed ones reach the
        // rollback below.
        if (StringUtils.hasText(error)) {
            log.debug(">>>>>> Receive rollback {} api event of {}", apiMessage.getType(), api.getPath());
            String apiId = api.getSn();
            Stage stage = api.getStage();
            // 恢复阶段状态
            switch (apiMessage.getType()) {
                case UPDATE:
                    // A failed update is reverted by passing false to updateApiStage for that
                    // stage and dropping the API from that stage's route hash.
                    apiStageService.updateApiStage(apiId, stage, false);
                    // There is one hash per stage, e.g. bravara:api:routes:<stage>, and the API sn
                    // is the field.
                    apiCache.remove("bravara:api:routes:" + stage, apiId);
                    break;
                case REMOVE:
                    // A failed removal is reverted the other way: updateApiStage gets true, and
                    // the API is written back into the stage hash under its sn.
                    apiStageService.updateApiStage(apiId, stage, true);
                    apiCache.put("bravara:api:routes:" + stage, apiId, api);
                    break;
                default:
                    break;
            }
            // The notice goes out for every failed acknowledgement, including types that the
            // switch leaves untouched.
            MessageHelper.publish(MsgType.SYSTEM, "API提醒", error);
        }
    }
}

package com.bravara.cloud.admin.support;

import com.bravara.cloud.admin.service.DataAnalysisService;
import com.bravara.cloud.domain.enums.MsgType;
import com.bravara.cloud.domain.enums.Stage;
import com.bravara.cloud.helpers.MessageHelper;
import com.bravara.cloud.kit.AtomicIntegerKit;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 消息发送链
 * 发送指定环境已发布API数量的消息
 * 如该环境没有已发布的API, 则轮换到下一个环境重试
 **/
@Component
public class MqttPublishChain {
    private static MqttPublishChain instance;
    @Resource
    private DataAnalysisService dataAnalysisService;

    @PostConstruct
    public void init() {
        // Keeps the Spring-managed bean in a static field so the static execute can reach the
        // injected service. Calling execute before this runs fails on the null instance.
        instance = this;
    }

    public static Stage randomStage() {
        Stage[] stages = Stage.values();
        return stages[AtomicIntegerKit.getAndIncrement(stages.length)];
    }

    public static void execute(Stage stage) {
        execute(stage, Stage.values().length);
    }

    private static void execute(Stage stage, int remaining) {
        long count = instance.dataAnalysisService.countApiPublished(stage);
        String msgText = "";
        // The cases fall through on purpose. count is the same in every case, so a zero count
        // passes every check, reaches default, and retries with the next stage in order, so each
        // stage is tried at most once.
        switch (stage) {
            case RELEASE:
                if (count > 0) {
                    msgText = "生产环境已发布 " + count + "个API ";
                    break;
                }
            case PRE:
                if (count > 0) {
                    msgText = "预发环境已发布 " + count + "个API ";
                    break;
                }
            case TEST:
                if (count > 0) {
                    msgText = "测试环境已发布 " + count + "个API ";
                    break;
                }
            default:
                if (remaining > 1) {
                    Stage[] stages = Stage.values();
                    execute(stages[(stage.ordinal() + 1) % stages.length], remaining - 1);
                }
                return;
        }
        // msgText has text only when a case broke out with count above 0.
        if (StringUtils.hasText(msgText)) {
            MessageHelper.publish(MsgType.SYSTEM, "API提醒", msgText);
        }
    }
}

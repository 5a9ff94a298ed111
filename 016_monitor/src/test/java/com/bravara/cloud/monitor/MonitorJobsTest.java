package com.bravara.cloud.monitor;

import com.bravara.cloud.cache.provider.RedisProvider;
import com.bravara.cloud.core.ApplicationComponents;
import com.bravara.cloud.domain.api.BaseStrategy;
import com.bravara.cloud.domain.enums.LogStatus;
import com.bravara.cloud.domain.enums.LogType;
import com.bravara.cloud.domain.enums.Stage;
import com.bravara.cloud.domain.monitor.BaseMonitorSolution;
import com.bravara.cloud.domain.system.Dict;
import com.bravara.cloud.domain.system.DictItem;
import com.bravara.cloud.dto.apis.ApiLogDTO;
import com.bravara.cloud.dto.monitor.Condition;
import com.bravara.cloud.dto.monitor.Rule;
import com.bravara.cloud.dto.monitor.RuleGroup;
import com.bravara.cloud.helpers.MonitorSolutionCacheHelper;
import com.bravara.cloud.helpers.StrategyCacheHelper;
import com.bravara.cloud.helpers.SystemConfigHelper;
import com.bravara.cloud.kit.json.JSON;
import com.bravara.cloud.monitor.domain.ApiLog;
import com.bravara.cloud.monitor.support.DictCacheRunner;
import com.bravara.iot.client.MqttClient;
import com.bravara.iot.client.config.NettyProperties;
import com.bravara.iot.client.service.MqttCallback;
import com.bravara.iot.common.model.mqtt.MqttConnectOptions;
import com.fasterxml.jackson.databind.JsonNode;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.amqp.core.MessageBuilder;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.HttpMethod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The monitor service's jobs, on the hosts of stubs/hosts.sh (Redis, RabbitMQ, Mosquitto, Consul replacement,
 * authorization-server stand-in, MongoDB, Elasticsearch replacement, SMS replacement) and an in-process GreenMail
 * SMTP server. Its Redis rows live in database 13; the test writes the alarm settings there as admin writes them.
 */
@SpringBootTest(classes = MonitorServer.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"spring.mail.port=3913", "spring.redis.database=13"})
class MonitorJobsTest {
    private static final String SMS = "http://127.0.0.1:9700";
    private static final String LOCK = "bravara:monitor:alarm:lock";

    @RegisterExtension
    static GreenMailExtension mail = new GreenMailExtension(new ServerSetup(3913, "127.0.0.1", "smtp"));

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private RabbitTemplate rabbit;
    @Autowired
    private MongoTemplate mongo;
    @Autowired
    private RedisTemplate<String, String> redisTemplate;

    /** The settings admin loads at its start: system config (sms.*, mail.*) and the rule_level dictionary. */
    @BeforeEach
    void adminSettings() {
        SystemConfigHelper.put("sms.addr", SMS + "/sms");
        SystemConfigHelper.put("sms.appid", "app1");
        SystemConfigHelper.put("sms.secretkey", "secret1");
        SystemConfigHelper.put("sms.subject", "【监控】");
        SystemConfigHelper.put("mail.from", "alarm@bravara.local");
        SystemConfigHelper.put("mail.ctx", "http://localhost");
        Dict level = new Dict().setSn("rule_level");
        level.setId("dict-rule_level");
        level.getItems().add(new DictItem().setK("1").setV("严重"));
        new RedisProvider(redisTemplate).put("bravara:dict:base", Dict.tree(Collections.singletonList(level)));
        StrategyCacheHelper.clearStrategies();
        // one alarm a minute (the lock is never released): each case starts with it free
        redisTemplate.delete(LOCK);
    }

    // ---------------------------------------------------------------- helpers

    private static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    /** A call log as the gateway sends it to apiLogStreamOutput. */
    private void send(ApiLogDTO log) {
        rabbit.send("bravara-api-log", "bravara-api-log", MessageBuilder.withBody(JSON.obj2json(log).getBytes(StandardCharsets.UTF_8))
                .setContentType("application/json").build());
    }

    private static ApiLogDTO call(String apiId, String path, boolean success, long durationMicros) {
        return new ApiLogDTO().setApiId(apiId).setOwner("owner1").setStage(Stage.RELEASE).setPath(path)
                .setHttpMethod(org.springframework.http.HttpMethod.GET).setSuccess(success).setDuration(durationMicros)
                .setStatus(LogStatus.TRY);
    }

    private List<JsonNode> smsTo(String path) {
        JsonNode sent = rest.getForObject(SMS + "/sent", JsonNode.class);
        return StreamSupport.stream(sent.spliterator(), false)
                .filter(record -> record.path("query").path("content").asText().endsWith("GET " + path))
                .collect(Collectors.toList());
    }

    private List<ApiLog> alarmsOf(String apiId) {
        return mongo.find(Query.query(Criteria.where("apiId").is(apiId)), ApiLog.class);
    }

    private static BaseStrategy strategy(String type, String threshold) {
        return new BaseStrategy().setStrategyType(type).setName(type + " 告警").setApiLimit(2L).setFrequency(1L)
                .setThreshold(threshold).setLevel("1").setSms("13800000001,13800000002").setEmail("ops@example.com")
                .setPush(true).setDescription(type + " 超出阈值").setId(unique("s-"));
    }

    private static MqttClient subscriber(String topic, BlockingQueue<String> received) {
        MqttConnectOptions options = new MqttConnectOptions();
        options.setHost("127.0.0.1");
        options.setPort(1883);
        options.setTimeout(5);
        options.setKeepAliveInterval(30);
        options.setRetryInterval(1);
        NettyProperties properties = new NettyProperties();
        properties.setMqtt(options);
        MqttClient client = new MqttClient(properties).topic(new String[]{topic}).mqttQoS(1).callback(new MqttCallback() {
            @Override
            protected void messageArrived(String topic, String payload) {
                received.add(payload);
            }

            @Override
            protected void exceptionCaught(Throwable cause) {
            }
        });
        client.connect();
        return client;
    }

    // ---------------------------------------------------------------- alarms

    @Test
    void failedCallsPastTheLimitRaiseAnExceptionAlarmOnEveryChannel() throws Exception {
        String apiId = unique("api-"), path = "/" + apiId;
        BaseStrategy strategy = strategy(BaseStrategy.API_EXCEPTION_ALARM, null);
        StrategyCacheHelper.putStrategiesByStage(apiId, Stage.RELEASE, Collections.singletonList(strategy));
        BlockingQueue<String> pushed = new LinkedBlockingQueue<>();
        MqttClient broker = subscriber("/cloud/monitor/alarm/monitor/owner1", pushed);
        try {
            Thread.sleep(500);
            send(call(apiId, path, true, 10));            // a success does not count
            send(call(apiId, path, false, 10));
            send(call(apiId, path, false, 10));           // the limit (2 a minute) is used up, not passed
            Thread.sleep(1500);
            assertTrue(smsTo(path).isEmpty());
            assertTrue(alarmsOf(apiId).isEmpty());

            send(call(apiId, path, false, 10));
            await(() -> !alarmsOf(apiId).isEmpty());
            ApiLog alarm = alarmsOf(apiId).get(0);
            assertEquals(LogType.ALARM, alarm.getType());
            assertEquals(LogStatus.NOTIFIED, alarm.getStatus());
            assertEquals(strategy.getDescription(), alarm.getMessage());

            String push = pushed.poll(5, TimeUnit.SECONDS);
            assertTrue(push != null && push.contains(strategy.getName()) && push.contains(apiId), push);

            await(() -> smsTo(path).size() == 1);
            JsonNode sms = smsTo(path).get(0).get("query");
            assertEquals("13800000001,13800000002", sms.get("mobiles").asText());
            assertEquals("【监控】" + strategy.getDescription() + ", 请求: GET " + path, sms.get("content").asText());
            assertEquals(org.apache.commons.codec.digest.DigestUtils.md5Hex("app1" + "secret1" + sms.get("timestamp").asText()),
                    sms.get("sign").asText());

            assertTrue(mail.waitForIncomingEmail(5000, 1));
            MimeMessage message = mail.getReceivedMessages()[0];
            assertEquals("ops@example.com", message.getAllRecipients()[0].toString());
            assertTrue(message.getSubject().startsWith("【监控】严重 - "));
            assertTrue(GreenMailUtil.getBody(message).contains("level-1"));

            // the lock holds for a minute: a second alarm in that time is dropped
            for (int i = 0; i < 3; i++) send(call(apiId, path, false, 10));
            Thread.sleep(1500);
            assertEquals(1, alarmsOf(apiId).size());
        } finally {
            broker.destroy();
        }
    }

    @Test
    void slowCallsPastTheLimitRaiseATimeoutAlarm() throws Exception {
        String apiId = unique("api-"), path = "/" + apiId;
        StrategyCacheHelper.putStrategiesByStage(apiId, Stage.RELEASE,
                Collections.singletonList(strategy(BaseStrategy.API_TIMEOUT_ALARM, "2")));
        for (int i = 0; i < 3; i++) send(call(apiId, path, true, 1_999_999));   // under 2 s: not counted
        send(call(apiId, path, true, 2_500_000));
        send(call(apiId, path, false, 2_500_000));
        Thread.sleep(1500);
        assertTrue(alarmsOf(apiId).isEmpty());

        send(call(apiId, path, true, 3_000_000));
        await(() -> smsTo(path).size() == 1);
        assertEquals(1, alarmsOf(apiId).size());
        assertTrue(mail.waitForIncomingEmail(5000, 1));
    }

    @Test
    void aRealtimeSolutionWhoseRulesMatchRaisesAnAlarmPastItsRateAndLimit() throws Exception {
        String apiId = unique("api-"), path = "/" + apiId;
        RuleGroup group = new RuleGroup().setOp(RuleGroup.UnionOperator.AND).setRules(Arrays.asList(
                new Rule().setProperty("path").setElement(Rule.GetValue.VALUE).setOp(Rule.Operator.EQ).setThreshold(path)
                        .setRemark("访问 " + path),
                new Rule().setProperty("success").setElement(Rule.GetValue.VALUE).setOp(Rule.Operator.ISFALSE)
                        .setRemark("调用失败"),
                new Rule().setProperty("rate").setThreshold("1"),
                new Rule().setProperty("limit").setThreshold("1")));
        BaseMonitorSolution solution = new BaseMonitorSolution().setName("实时").setCategory("realtime").setLevel("1")
                .setSms("13800000003").setCondition(new Condition().setGroups(Collections.singletonList(group)))
                .setRemark("失败告警");
        solution.setId(unique("m-"));
        MonitorSolutionCacheHelper.put(solution.getId(), solution);
        try {
            send(call(apiId, path, true, 10));             // the rules do not match a success
            send(call(apiId, path, false, 10));            // matches, within the limit
            Thread.sleep(1500);
            assertTrue(alarmsOf(apiId).isEmpty());

            send(call(apiId, path, false, 10));
            await(() -> smsTo(path).size() == 1);
            assertEquals("【监控】失败告警, 请求: GET " + path, smsTo(path).get(0).get("query").get("content").asText());
            assertEquals("失败告警", alarmsOf(apiId).get(0).getMessage());
        } finally {
            MonitorSolutionCacheHelper.remove(solution.getId());
        }
    }

    @Test
    void theDictionaryRunnerServesTheLevelLabels() {
        assertTrue(ApplicationComponents.getDictDataCacheProvider() instanceof DictCacheRunner);
        assertEquals("严重", com.bravara.cloud.helpers.MonitorAlarmHelper.getLevelV("1"));
    }
}

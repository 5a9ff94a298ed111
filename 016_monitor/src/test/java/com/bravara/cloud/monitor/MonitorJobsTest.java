/*
 * Runs the whole monitor service and drives it the way the other services do. Call logs and
 * operation logs are published to RabbitMQ. Strategies, monitor solutions, the dictionary and user
 * resources are put into the shared caches. Results are read back from MongoDB, Elasticsearch, the
 * SMS endpoint's record of sent messages, an MQTT subscription and the in-process SMTP server.
 * Alarm cases check that a rule fires only once its limit is passed and that the alarm lock is
 * freed afterwards. The other cases call the REST API with a client-credentials token. Random ids
 * keep cases apart, because the stores are not emptied.
 */
package com.bravara.cloud.monitor;

import com.bravara.cloud.cache.provider.RedisProvider;
import com.bravara.cloud.domain.account.Resource;
import com.bravara.cloud.domain.account.ResourceButton;
import com.bravara.cloud.dto.message.LogMessage;
import com.bravara.cloud.helpers.UserResCacheHelper;
import com.bravara.cloud.kit.DateKit;
import com.bravara.cloud.monitor.domain.ImSpan;
import com.bravara.cloud.monitor.service.ApiLogService;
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
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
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
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The monitor service's jobs, on the hosts of stubs/hosts.sh (Redis, RabbitMQ, Mosquitto, Consul replacement,
 * authorization-server stand-in, MongoDB, Elasticsearch replacement, SMS replacement) and an in-process GreenMail
 * SMTP server. Its Redis rows live in database 13; the test writes the alarm settings there as admin writes them.
 */
@SpringBootTest(classes = MonitorServer.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"spring.mail.port=3913", "spring.redis.database=13"})
class MonitorJobsTest {
    // The SMS base serves two roles: it is the send address configured in sms.addr, and it is the
    // source of the list of recorded messages read by smsTo.
    private static final String SMS = "http://127.0.0.1:9700";
    // Must equal the key the service locks alarms on, or the cleanup in adminSettings clears
    // nothing.
    private static final String LOCK = "bravara:monitor:alarm:lock";

    // The port must match spring.mail.port in the test properties, so the service's alarm mail
    // reaches this server.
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
    @Autowired
    private ApiLogService apiLogService;

    /** The settings admin loads at its start: system config (sms.*, mail.*) and the rule_level dictionary. */
    @BeforeEach
    void adminSettings() {
        // These values shape the SMS request: cases check that content starts with sms.subject and
        // that sign is built from appid and secretkey.
        SystemConfigHelper.put("sms.addr", SMS + "/sms");
        SystemConfigHelper.put("sms.appid", "app1");
        SystemConfigHelper.put("sms.secretkey", "secret1");
        SystemConfigHelper.put("sms.subject", "【监控】");
        SystemConfigHelper.put("mail.from", "alarm@bravara.local");
        SystemConfigHelper.put("mail.ctx", "http://localhost");
        // Stores a rule_level dictionary with item 1 under the dictionary base key, so level 1
        // resolves to its label in mail subjects and through MonitorAlarmHelper.
        Dict level = new Dict().setSn("rule_level");
        level.setId("dict-rule_level");
        level.getItems().add(new DictItem().setK("1").setV("严重"));
        new RedisProvider(redisTemplate).put("bravara:dict:base", Dict.tree(Collections.singletonList(level)));
        // Drops strategies cached by earlier cases, so only the ones a case puts are in effect.
        StrategyCacheHelper.clearStrategies();
        // a lock left by an alarm that died mid-way holds a minute: each case starts with it free
        redisTemplate.delete(LOCK);
    }

    // ---------------------------------------------------------------- helpers

    private static String unique(String prefix) {
        // The first eight characters of a random UUID are hex, enough to keep ids, paths and
        // topics distinct across cases and repeated runs.
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times, 100 ms apart, so it waits about ten seconds at most and stops as
        // soon as the condition holds. The final assert fails if it is still false.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    /** A call log as the gateway sends it to apiLogStreamOutput. */
    private void send(ApiLogDTO log) {
        // The body is the UTF-8 JSON of the DTO. Exchange and routing key are both the stream's
        // name, and the JSON content type is set so the consumer reads it as JSON.
        rabbit.send("bravara-api-log", "bravara-api-log", MessageBuilder.withBody(JSON.obj2json(log).getBytes(StandardCharsets.UTF_8))
                .setContentType("application/json").build());
    }

    private static ApiLogDTO call(String apiId, String path, boolean success, long durationMicros) {
        // Every call is a RELEASE-stage GET by owner1 with status TRY. Durations are in
        // microseconds, so 2_500_000 is 2.5 s.
        return new ApiLogDTO().setApiId(apiId).setOwner("owner1").setStage(Stage.RELEASE).setPath(path)
                .setHttpMethod(HttpMethod.GET).setSuccess(success).setDuration(durationMicros)
                .setStatus(LogStatus.TRY);
    }

    private List<JsonNode> smsTo(String path) {
        JsonNode sent = rest.getForObject(SMS + "/sent", JsonNode.class);
        // Keeps only records whose content ends with "GET " plus the path; the random path hides
        // SMS from other cases and runs.
        return StreamSupport.stream(sent.spliterator(), false)
                .filter(record -> record.path("query").path("content").asText().endsWith("GET " + path))
                .collect(Collectors.toList());
    }

    private List<ApiLog> alarmsOf(String apiId) {
        // apiId is random per case, so these are this case's alarms only.
        return mongo.find(Query.query(Criteria.where("apiId").is(apiId)), ApiLog.class);
    }

    private static BaseStrategy strategy(String type, String threshold) {
        // With apiLimit 2, cases expect no alarm on the first two qualifying calls and an alarm on
        // the third. Level 1 links to the dictionary item. Two SMS numbers, one mail address and
        // push turn on every channel.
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
        // Each payload is queued for the case to poll. Errors are swallowed, so a lost connection
        // shows up only as a poll timeout.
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
        // Only the exception strategy is registered for this apiId, and only for RELEASE, the
        // stage every call uses.
        StrategyCacheHelper.putStrategiesByStage(apiId, Stage.RELEASE, Collections.singletonList(strategy));
        BlockingQueue<String> pushed = new LinkedBlockingQueue<>();
        // owner1 is the owner every call carries, so the alarm push for this case arrives on this
        // topic.
        MqttClient broker = subscriber("/cloud/monitor/alarm/monitor/owner1", pushed);
        try {
            // Gives the subscription time to take effect before an alarm can be pushed.
            Thread.sleep(500);
            send(call(apiId, path, true, 10));            // a success does not count
            send(call(apiId, path, false, 10));
            send(call(apiId, path, false, 10));           // the limit (2 a minute) is used up, not passed
            // Leaves time for the three messages to be consumed; no SMS and no Mongo alarm show
            // the limit has not been passed yet.
            Thread.sleep(1500);
            assertTrue(smsTo(path).isEmpty());
            assertTrue(alarmsOf(apiId).isEmpty());

            // The third failure passes the limit of two and raises the alarm.
            send(call(apiId, path, false, 10));
            await(() -> !alarmsOf(apiId).isEmpty());
            ApiLog alarm = alarmsOf(apiId).get(0);
            assertEquals(LogType.ALARM, alarm.getType());
            assertEquals(LogStatus.NOTIFIED, alarm.getStatus());
            assertEquals(strategy.getDescription(), alarm.getMessage());

            String push = pushed.poll(5, TimeUnit.SECONDS);
            // The payload must name the strategy and the apiId; it is printed as the message if
            // the check fails.
            assertTrue(push != null && push.contains(strategy.getName()) && push.contains(apiId), push);

            await(() -> smsTo(path).size() == 1);
            JsonNode sms = smsTo(path).get(0).get("query");
            assertEquals("13800000001,13800000002", sms.get("mobiles").asText());
            // SMS content is sms.subject, then the strategy description, then the request method
            // and path.
            assertEquals("【监控】" + strategy.getDescription() + ", 请求: GET " + path, sms.get("content").asText());
            // The sign is the MD5 hex of appid, secret key and the request's own timestamp,
            // concatenated in that order.
            assertEquals(org.apache.commons.codec.digest.DigestUtils.md5Hex("app1" + "secret1" + sms.get("timestamp").asText()),
                    sms.get("sign").asText());

            assertTrue(mail.waitForIncomingEmail(5000, 1));
            MimeMessage message = mail.getReceivedMessages()[0];
            assertEquals("ops@example.com", message.getAllRecipients()[0].toString());
            // The subject starts with the subject prefix and the dictionary label for level 1.
            assertTrue(message.getSubject().startsWith("【监控】严重 - "));
            assertTrue(GreenMailUtil.getBody(message).contains("level-1"));

            // the lock is released after the alarm: passing the limit again raises the next one
            for (int i = 0; i < 3; i++) send(call(apiId, path, false, 10));
            // A second Mongo alarm appears only if the lock from the first was released.
            await(() -> alarmsOf(apiId).size() == 2);
        } finally {
            // Disconnects even when an assertion fails, so the subscriber does not linger into
            // later cases.
            broker.destroy();
        }
    }

    @Test
    void slowCallsPastTheLimitRaiseATimeoutAlarm() throws Exception {
        String apiId = unique("api-"), path = "/" + apiId;
        // A threshold of 2 means 2 s, compared with microsecond durations, so the line sits at
        // 2_000_000.
        StrategyCacheHelper.putStrategiesByStage(apiId, Stage.RELEASE,
                Collections.singletonList(strategy(BaseStrategy.API_TIMEOUT_ALARM, "2")));
        for (int i = 0; i < 3; i++) send(call(apiId, path, true, 1_999_999));   // under 2 s: not counted
        // Slow calls count whether they succeed or fail; these two reach the limit but do not pass
        // it.
        send(call(apiId, path, true, 2_500_000));
        send(call(apiId, path, false, 2_500_000));
        Thread.sleep(1500);
        assertTrue(alarmsOf(apiId).isEmpty());

        // The third slow call passes the limit: exactly one SMS, one Mongo alarm and one mail
        // follow.
        send(call(apiId, path, true, 3_000_000));
        await(() -> smsTo(path).size() == 1);
        assertEquals(1, alarmsOf(apiId).size());
        assertTrue(mail.waitForIncomingEmail(5000, 1));
    }

    @Test
    void aRealtimeSolutionWhoseRulesMatchRaisesAnAlarmPastItsRateAndLimit() throws Exception {
        String apiId = unique("api-"), path = "/" + apiId;
        // The AND group matches when the path equals this case's path and success is false. The
        // rate and limit rules only carry thresholds of 1.
        RuleGroup group = new RuleGroup().setOp(RuleGroup.UnionOperator.AND).setRules(Arrays.asList(
                new Rule().setProperty("path").setElement(Rule.GetValue.VALUE).setOp(Rule.Operator.EQ).setThreshold(path)
                        .setRemark("访问 " + path),
                new Rule().setProperty("success").setElement(Rule.GetValue.VALUE).setOp(Rule.Operator.ISFALSE)
                        .setRemark("调用失败"),
                new Rule().setProperty("rate").setThreshold("1"),
                new Rule().setProperty("limit").setThreshold("1")));
        // A realtime solution at level 1 that sends only SMS. Its remark becomes both the SMS text
        // and the stored alarm message.
        BaseMonitorSolution solution = new BaseMonitorSolution().setName("实时").setCategory("realtime").setLevel("1")
                .setSms("13800000003").setCondition(new Condition().setGroups(Collections.singletonList(group)))
                .setRemark("失败告警");
        solution.setId(unique("m-"));
        // The service reads solutions from this cache. The finally block removes this one so it
        // cannot match calls in other cases.
        MonitorSolutionCacheHelper.put(solution.getId(), solution);
        try {
            send(call(apiId, path, true, 10));             // the rules do not match a success
            send(call(apiId, path, false, 10));            // matches, within the limit
            Thread.sleep(1500);
            assertTrue(alarmsOf(apiId).isEmpty());

            // The second matching failure passes the limit of 1.
            send(call(apiId, path, false, 10));
            await(() -> smsTo(path).size() == 1);
            assertEquals("【监控】失败告警, 请求: GET " + path, smsTo(path).get(0).get("query").get("content").asText());
            assertEquals("失败告警", alarmsOf(apiId).get(0).getMessage());
            for (int i = 0; i < 2; i++) send(call(apiId, path, false, 10));   // the lock is free again
            // A second SMS shows that the lock was freed after the first alarm.
            await(() -> smsTo(path).size() == 2);
        } finally {
            MonitorSolutionCacheHelper.remove(solution.getId());
        }
    }

    @Test
    void theDictionaryRunnerServesTheLevelLabels() {
        // The dictionary provider in the context must be DictCacheRunner, and level 1 must resolve
        // to the label stored in adminSettings.
        assertTrue(ApplicationComponents.getDictDataCacheProvider() instanceof DictCacheRunner);
        assertEquals("严重", com.bravara.cloud.helpers.MonitorAlarmHelper.getLevelV("1"));
    }

    // ---------------------------------------------------------------- logs, IM messages, API monitor

    private String token() {
        // Requests a client-credentials token from the authorization server, authenticating the
        // client with HTTP Basic, and returns its access_token.
        return rest.withBasicAuth("monitor", "monitor-secret").postForObject(
                "http://localhost:8215/uaa/oauth/token?grant_type=client_credentials", null, JsonNode.class)
                .get("access_token").asText();
    }

    private ResponseEntity<JsonNode> get(String url, String token) {
        HttpHeaders headers = new HttpHeaders();
        // A null token sends no Authorization header; used to check that endpoints refuse
        // anonymous calls.
        if (token != null) headers.setBearerAuth(token);
        return rest.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), JsonNode.class);
    }

    private JsonNode exchange(HttpMethod method, String url, String token, Object body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(token);
        // Returns only the body; use get when the status is needed.
        return rest.exchange(url, method, new HttpEntity<>(body, headers), JsonNode.class).getBody();
    }

    /** An @Log message as a service's LogAspectj sends it to logStreamOutput. */
    private void sendLog(LogMessage log) {
        // Same publishing shape as send, on the operation-log exchange.
        rabbit.send("bravara-log", "bravara-log", MessageBuilder.withBody(JSON.obj2json(log).getBytes(StandardCharsets.UTF_8))
                .setContentType("application/json").build());
    }

    private JsonNode logs(String token, String query) {
        // The relative URL is resolved by TestRestTemplate against the random server port.
        return get("/api/v1/log?" + query, token).getBody();
    }

    @Test
    void systemLogsAreStoredInTheDaysIndexAndPagedByTimeAndKeyword() throws Exception {
        String token = token(), word = unique("w"), module = unique("模块");
        // start is taken before sending, so every stored timestamp is at or after it.
        long start = System.currentTimeMillis();
        sendLog(new LogMessage().setModule(module).setUser("ann").setContent("保存 " + word).setLevel(1));
        sendLog(new LogMessage().setModule(module).setUser("ann").setContent("删除 " + word).setLevel(1));
        sendLog(new LogMessage().setModule("系统登录").setUser("ann").setContent("登录 " + word).setLevel(1));
        // Waits until both entries of the random module have been consumed and indexed, so they
        // can be searched.
        await(() -> logs(token, "keyword=" + module).get("totalElements").asInt() == 2);

        // pageSize 1 limits content, not totalElements: two entries match and one is returned.
        JsonNode page = logs(token, "keyword=" + word + "&startTime=" + start + "&pageSize=1");
        assertEquals(2, page.get("totalElements").asInt());       // the login entry is always left out
        assertEquals(1, page.get("content").size());
        assertTrue(page.get("content").get(0).get("content").asText().endsWith(word));
        // An endTime just before start leaves nothing.
        assertEquals(0, logs(token, "keyword=" + word + "&endTime=" + (start - 1)).get("totalElements").asInt());

        // A term query on module, sent straight to today's system:log index without going through
        // the service.
        Map<String, Object> query = Collections.singletonMap("query", Collections.singletonMap("term",
                Collections.singletonMap("module", module)));
        JsonNode stored = rest.postForObject("http://127.0.0.1:9200/system:log:" + DateKit.nowUTC() + "/_search", query, JsonNode.class);
        assertEquals(2, stored.get("hits").get("total").asInt());
        // The stored timestamp is the default set when the entry was built, so it is at or after
        // start.
        assertTrue(stored.get("hits").get("hits").get(0).get("_source").get("timestamp").asLong() >= start);
    }

    @Test
    void imMessagesAreSavedCountedPagedAndDeleted() throws Exception {
        String token = token(), topic = unique("/im/"), id = unique("m");
        long now = System.currentTimeMillis();
        // PUT saves a message with an id chosen here. The second message goes to a sibling topic,
        // so both topics are needed, comma-separated, to count the pair.
        exchange(HttpMethod.PUT, "/api/v1/im/messages", token, new ImSpan().setId(id).setTopic(topic).setFrom("ann")
                .setTo("bob").setContent("hello bob").setStatus(1).setTimestamp(now));
        exchange(HttpMethod.PUT, "/api/v1/im/messages", token, new ImSpan().setId(unique("m")).setTopic(topic + "/g")
                .setFrom("bob").setTo("ann").setContent("hi ann").setStatus(0).setTimestamp(now));

        String base = "/api/v1/im/messages";
        assertEquals(2, get(base + "/count?topic=" + topic + "," + topic + "/g", token).getBody().asInt());
        // Adding to and status to the two-topic count narrows it to the first message.
        assertEquals(1, get(base + "/count?topic=" + topic + "," + topic + "/g&to=bob&status=1", token).getBody().asInt());
        // Sender, keyword and a window whose start and end both equal now select the first
        // message, so both ends of the window are inclusive.
        JsonNode page = get(base + "?topic=" + topic + "," + topic + "/g&from=ann&keyword=bob&startTime=" + now
                + "&endTime=" + now, token).getBody();
        assertEquals(1, page.get("totalElements").asInt());
        assertEquals(id, page.get("content").get(0).get("id").asText());
        // A startTime one millisecond after now excludes both messages.
        assertEquals(0, get(base + "/count?topic=" + topic + "&startTime=" + (now + 1), token).getBody().asInt());

        assertTrue(exchange(HttpMethod.DELETE, base + "/" + id, token, null).get("success").asBoolean());
        // After the delete only the sibling-topic message remains.
        assertEquals(1, get(base + "/count?topic=" + topic + "," + topic + "/g", token).getBody().asInt());
        // the deletion's @Log reaches the monitor's own log stream
        await(() -> logs(token, "keyword=" + id).get("totalElements").asInt() == 1);
        assertEquals("消息管理", logs(token, "keyword=" + id).get("content").get(0).get("module").asText());
    }

    @Test
    void alarmLogsArePagedByDateAndTypeAndTheLatestShownFirst() {
        // A fixed past day keeps these rows apart from live alarms; removing that day first makes
        // the counts repeatable across runs.
        Date day = DateKit.parse("2001-02-03 00:00:00");
        mongo.remove(Query.query(Criteria.where("createdDate").gte(day).lt(DateKit.getAfterOf(day, 1, Calendar.DATE))), ApiLog.class);
        // Hours 1 and 2 are ALARM and hour 3 has no type: three rows in the range, two of them of
        // type ALARM.
        for (int hour = 1; hour <= 3; hour++)
            apiLogService.save(new ApiLog().setApiId(unique("api-")).setCreatedDate(DateKit.getAfterOf(day, hour, Calendar.HOUR))
                    .setType(hour < 3 ? LogType.ALARM : null).setStatus(LogStatus.NOTIFIED).setMessage("告警 " + hour));
        // Dated a day ahead so it comes first on the home list; it is deleted at the end.
        ApiLog latest = apiLogService.save(new ApiLog().setApiId(unique("api-")).setType(LogType.ALARM)
                .setCreatedDate(DateKit.getAfterOf(new Date(), 1, Calendar.DATE)));

        // the list needs the API_LOG view button in the caller's resources, as the account service caches them
        String token = token();
        Resource apiLog = new Resource();
        apiLog.setSn("API_LOG");
        ResourceButton view = new ResourceButton();
        view.setCode("btnView");
        apiLog.setButtons(Collections.singletonList(view));
        UserResCacheHelper.put("monitor", Collections.singletonList(apiLog));

        // endDate is the next midnight. Sorted on createdDate with pageSize 1, the newest row
        // comes first: hour 3 over all rows, hour 2 among ALARM rows.
        String range = "/api/v1/log/api?startDate=2001-02-03 00:00:00&endDate=2001-02-04 00:00:00&pageSize=1&orderField=createdDate";
        JsonNode all = get(range, token).getBody();
        assertEquals(3, all.get("totalElements").asInt());
        assertEquals(1, all.get("content").size());
        assertEquals("告警 3", all.get("content").get(0).get("message").asText());
        JsonNode alarms = get(range + "&type=ALARM", token).getBody();
        assertEquals(2, alarms.get("totalElements").asInt());
        assertEquals("告警 2", alarms.get("content").get(0).get("message").asText());

        // count=1 returns only the newest row, the one dated tomorrow.
        assertEquals(latest.getId(), get("/api/v1/log/api/home?count=1", token).getBody().get(0).get("id").asText());

        UserResCacheHelper.remove("monitor");
        // Once the cached resources are removed, the same request is refused with 401.
        assertEquals(HttpStatus.UNAUTHORIZED, get(range, token).getStatusCode());
        apiLogService.delete(latest.getId());
    }

    @Test
    void theApiMonitorListsTaggedServicesAndCountsSpansThroughSql() {
        String token = token();
        // Only services registered with the monitor tag are listed.
        String services = get("/api/v1/monitor/services", token).getBody().toString();
        assertTrue(services.contains("\"monitor\""));
        assertFalse(services.contains("\"uaa\""));            // registered without the tag

        // Spans are written straight into today's zipkin:span index; their timestamps are in
        // microseconds.
        String apiId = unique("api-"), index = "http://127.0.0.1:9200/zipkin:span-" + DateKit.nowUTC() + "/_doc/";
        long micros = System.currentTimeMillis() * 1000;
        for (int i = 1; i <= 3; i++) {
            Map<String, Object> span = new HashMap<>();
            span.put("traceId", apiId + i);
            span.put("id", apiId + i);
            span.put("name", "get /orders");
            span.put("timestamp", micros + i);
            // Span i lasts i*1000, giving durations of 1000, 2000 and 3000.
            span.put("duration", i * 1000);
            span.put("localEndpoint", Collections.singletonMap("serviceName", "gateway"));
            // _q holds the tags as flat strings; only the third span is tagged error.
            span.put("_q", Arrays.asList("apiId", "apiId=" + apiId, "http.path=/orders", i == 3 ? "error" : "success"));
            // refresh=true makes each document searchable at once.
            rest.put(index + apiId + i + "?refresh=true", span);
        }

        // Sorted on duration with pageSize 2: the total is 3 and data returns 3000 then 2000, so
        // the order is descending.
        JsonNode page = get("/api/v1/monitor/apis?apiId=" + apiId + "&serviceName=gateway&pageSize=2&orderField=duration", token).getBody();
        assertEquals(3, page.get("totalElements").asInt());
        assertEquals(3000, page.get("data").get(0).get("duration").asInt());
        assertEquals(2000, page.get("data").get(1).get("duration").asInt());
        // startTime and endTime are in ms: micros/1000 and one ms later cover all three spans, yet
        // status=error keeps only the third.
        JsonNode errors = get("/api/v1/monitor/apis?apiId=" + apiId + "&status=error&path=/orders&startTime="
                + micros / 1000 + "&endTime=" + (micros / 1000 + 1), token).getBody();
        assertEquals(1, errors.get("totalElements").asInt());

        // Daily statistics give one day with 2 successes and 1 failure; the success rate 2/3 is
        // rounded to 0.67.
        JsonNode days = get("/api/v1/monitor/apis/statistics?apiId=" + apiId + "&pattern=yyyy-MM-dd", token).getBody();
        assertEquals(1, days.size());
        assertEquals(2, days.get(0).get("成功").asInt());
        assertEquals(1, days.get(0).get("失败").asInt());
        assertEquals(0.67, days.get(0).get("成功率").asDouble());
        // Without a token the API monitor refuses the call with 401.
        assertEquals(HttpStatus.UNAUTHORIZED, get("/api/v1/monitor/apis", null).getStatusCode());
    }
}

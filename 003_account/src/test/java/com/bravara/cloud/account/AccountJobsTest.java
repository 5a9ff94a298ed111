/*
 * Drives the account service's jobs end to end over HTTP and checks their effects wherever they
 * land: JSON responses, mail caught by GreenMail, MQTT notices, the Redis-backed resource cache
 * and messages on a RabbitMQ exchange. Small helpers build bearer headers, form and JSON bodies,
 * and wrap TestRestTemplate so each test can log in, take a token and call the endpoints with it.
 * The database outlives each test, so tests create their own uniquely named users, groups and
 * units. They rely on the seeded accounts admin/admin123 and user/user123.
 */
package com.bravara.cloud.account;

import com.bravara.cloud.core.web.qrcode.QrCodeUtils;
import com.bravara.cloud.helpers.UserResCacheHelper;
import com.bravara.cloud.security.SecurityUtils;
import com.bravara.iot.client.MqttClient;
import com.bravara.iot.client.config.NettyProperties;
import com.bravara.iot.client.service.MqttCallback;
import com.bravara.iot.common.model.mqtt.MqttConnectOptions;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import io.lettuce.core.RedisClient;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The account service's jobs over HTTP, on the hosts of stubs/hosts.sh (MariaDB, Redis, RabbitMQ, Mosquitto, Consul
 * replacement, authorization-server stand-in) and an in-process GreenMail SMTP server.
 */
@SpringBootTest(classes = AccountServer.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.mail.port=3925")
class AccountJobsTest {
    @RegisterExtension
    static GreenMailExtension mail = new GreenMailExtension(new ServerSetup(3925, "127.0.0.1", "smtp"));

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private DiscoveryClient discovery;
    /**
     * Only the host part is used: the third-party test hands it to discovery as a service id to
     * find the authorization server.
     */
    @Value("${security.oauth2.client.access-token-uri}")
    private URI accessTokenUri;
    @Autowired
    private AmqpAdmin amqp;
    @Autowired
    private RabbitTemplate rabbit;
    /**
     * Only object() uses this mapper, to turn key/value pairs into JSON request bodies.
     */
    private final ObjectMapper json = new ObjectMapper();

    /** The seeded admin's entry is dropped before the service starts, so only UserCacheRunner can have written it. */
    @BeforeAll
    static void dropACacheEntry() {
        RedisClient redis = RedisClient.create("redis://127.0.0.1:6379");
        // Deletes only the "admin" field of the cache hash, so other users' entries stay as they
        // were.
        redis.connect().sync().hdel(UserResCacheHelper.KEY, "admin");
        // Shutting the client down releases its connection and threads, since nothing else in the
        // test uses it.
        redis.shutdown();
    }

    // ---------------------------------------------------------------- helpers

    private static HttpHeaders bearer(String token) {
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(token);
        return headers;
    }

    private static String unique(String prefix) {
        // Appends the first 8 characters of a random UUID, e.g. "u" becomes something like
        // "u3f2a9c1b", so names don't collide with rows from earlier runs.
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    private static MultiValueMap<String, String> form(String... pairs) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        // Pairs alternate key, value; an odd count throws on pairs[i + 1]. form("a", "1", "b",
        // "2") gives a=1&b=2, sent form-encoded by RestTemplate.
        for (int i = 0; i < pairs.length; i += 2) form.add(pairs[i], pairs[i + 1]);
        return form;
    }

    private ResponseEntity<JsonNode> call(HttpMethod method, String url, String token, Object body) {
        // A null token sends no Authorization header, so the call is anonymous. TestRestTemplate
        // does not throw on 4xx, which lets tests assert 401 and 400 statuses and read the error
        // body.
        return rest.exchange(url, method, new HttpEntity<>(body, token == null ? new HttpHeaders() : bearer(token)), JsonNode.class);
    }

    private JsonNode login(String identifier, String password) {
        // Always sends appKey "gateway". On failure the body carries a message instead of
        // access_token, which the refusal tests check.
        return call(HttpMethod.POST, "/api/v1/login", null,
                form("identifier", identifier, "password", password, "appKey", "gateway")).getBody();
    }

    private String token(String identifier, String password) {
        // Precondition: the credentials are valid; otherwise get returns null and the call throws.
        return login(identifier, password).get("access_token").asText();
    }

    private String register(String password) {
        String name = unique("u");
        // Registration must report success, so a test fails here rather than later at login.
        assertTrue(call(HttpMethod.POST, "/api/v1/login/register", null, form("identifier", name, "password", password))
                .getBody().get("success").asBoolean());
        return name;
    }

    private String userId(String admin, String identifier) {
        // Needs an admin token, because the user lookup is refused to plain users.
        return call(HttpMethod.GET, "/api/v1/users/" + identifier, admin, null).getBody().get("id").asText();
    }

    private ObjectNode object(Object... pairs) {
        ObjectNode node = json.createObjectNode();
        // valueToTree turns a String[] into a JSON array, so roleIds goes out as ["role-USER"].
        for (int i = 0; i < pairs.length; i += 2) node.set((String) pairs[i], json.valueToTree(pairs[i + 1]));
        return node;
    }

    private static String decodeQr(byte[] png) throws Exception {
        // ImageIO reads the PNG, HybridBinarizer turns it into black and white, and ZXing reads
        // the code; if no code is found decode throws and the test fails.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new BufferedImageLuminanceSource(ImageIO.read(new ByteArrayInputStream(png)))))).getText();
    }

    private static String text(Part part) throws Exception {
        // A plain text part yields its content as a string; a multipart is walked recursively and
        // its parts' text joined in order.
        if (!(part.getContent() instanceof Multipart)) return String.valueOf(part.getContent());
        Multipart multipart = (Multipart) part.getContent();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < multipart.getCount(); i++) text.append(text(multipart.getBodyPart(i)));
        return text.toString();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    void loginReturnsTheAuthorizationServersTokenAndUserInfoTheResources() {
        JsonNode token = login("admin", "admin123");
        assertTrue(token.has("refresh_token"));
        // parseToken reads the token's claims; the user_name claim must name the account that
        // logged in.
        assertEquals("admin", SecurityUtils.parseToken(token.get("access_token").asText()).get("user_name"));

        JsonNode info = call(HttpMethod.GET, "/api/v1/getUserInfo?identifier=admin", token.get("access_token").asText(), null).getBody();
        assertEquals("admin", info.get("username").asText());
        // findValuesAsText searches the whole resource tree, so a menu sn or button code matches
        // at any depth.
        assertTrue(info.get("resources").findValuesAsText("sn").contains("SYS_UNIT"));
        assertTrue(info.get("resources").findValuesAsText("code").contains("btnAuth"));
    }

    @Test
    void aRegisteredUserLogsIn() {
        String name = register("secret1");
        assertEquals(name, SecurityUtils.parseToken(token(name, "secret1")).get("user_name"));
    }

    @Test
    void passwordResetStoresANewPasswordAndMailsIt() throws Exception {
        // The admin token is needed only to set the new user's email, which the reset requires.
        String admin = token("admin", "admin123"), name = register("before1");
        call(HttpMethod.POST, "/api/v1/users/" + userId(admin, name) + "/email?value=" + name + "@example.com", admin, null);

        JsonNode reset = call(HttpMethod.POST, "/api/v1/login/password/reset", null,
                form("identifier", name, "redirectUri", "http://localhost/login")).getBody();
        assertTrue(reset.get("success").asBoolean());
        // Waits up to 5000 ms for one message, since the mail may arrive after the HTTP response.
        assertTrue(mail.waitForIncomingEmail(5000, 1));
        MimeMessage message = mail.getReceivedMessages()[0];
        assertEquals(name + "@example.com", message.getAllRecipients()[0].toString());
        // Captures the ten letters and digits that follow the fixed marker in the flattened mail
        // text; that is the new password.
        Matcher password = Pattern.compile("重置为：([0-9A-Za-z]{10})").matcher(text(message));
        assertTrue(password.find());
        assertTrue(login(name, password.group(1)).has("access_token"));
        // The old password must stop working, which shows the new one was stored and not only
        // mailed.
        assertFalse(login(name, "before1").has("access_token"));
    }

    @Test
    void qrCodesCarryTheCallerAndLogInWithItsToken() throws Exception {
        String token = token("user", "user123");
        ResponseEntity<byte[]> png = rest.exchange("/api/v1/qrcode", HttpMethod.GET, new HttpEntity<>(bearer(token)), byte[].class);
        // The code's text starts with the caller's username followed by a colon.
        assertTrue(decodeQr(png.getBody()).startsWith("user:"));
        ResponseEntity<byte[]> logo = rest.exchange("/api/v1/qrcode/logo", HttpMethod.GET, new HttpEntity<>(bearer(token)), byte[].class);
        assertTrue(decodeQr(logo.getBody()).startsWith("user:"));
        // a QR code that only names the user, who has cached tickets, logs in as no one
        assertEquals("无效二维码", call(HttpMethod.POST, "/api/v1/login/qrcode", null,
                form("base64Image", QrCodeUtils.base64Encode("user"))).getBody().get("message").asText());
        // The encode endpoint returns the image as a data URL, the form the QR login accepts.
        String image = call(HttpMethod.GET, "/api/v1/qrcode/encode", token, null).getBody().get("base64_image").asText();
        assertTrue(image.startsWith("data:image/png;base64,"));

        JsonNode login = call(HttpMethod.POST, "/api/v1/login/qrcode", null, form("base64Image", image)).getBody();
        assertEquals("user", login.get("username").asText());
        // The QR login hands back the very token the caller already holds, not a fresh one.
        assertEquals(token, login.get("access_token").asText());
    }

    @Test
    void thirdPartyTokenBindingLoginRefreshListAndUnbind() {
        // Takes the first registered instance of the authorization server; the test fails if
        // discovery knows none.
        URI uaa = discovery.getInstances(accessTokenUri.getHost()).get(0).getUri();
        HttpHeaders basic = new HttpHeaders();
        basic.setBasicAuth("admin", "admin123");
        // Basic auth logs admin in at the authorize endpoint; the test reads the redirect's
        // Location itself, so the redirect must not be followed.
        ResponseEntity<String> authorize = rest.exchange(uaa + "/uaa/oauth/authorize?response_type=code&client_id=gateway"
                + "&redirect_uri=http://localhost/callback", HttpMethod.GET, new HttpEntity<>(basic), String.class);
        // Assumes the query is only "code=…", e.g. "code=abc123" gives "abc123"; any extra
        // parameter would stay in the string.
        String code = authorize.getHeaders().getLocation().getQuery().replace("code=", "");
        JsonNode codeToken = call(HttpMethod.POST, "/api/v1/3rd/getTokenByThirdparty", null, object("accessTokenUri",
                uaa + "/uaa/oauth/token", "appKey", "gateway", "appSecret", "gateway-secret", "code", code,
                "redirectUri", "http://localhost/callback")).getBody();
        assertEquals("admin", SecurityUtils.parseToken(codeToken.get("access_token").asText()).get("user_name"));

        String name = unique("t");
        // Binding creates a local user for this sign type and answers with a token for it.
        JsonNode bound = call(HttpMethod.POST, "/api/v1/3rd/bind", null, object("username", name, "password", "third1",
                "appKey", "gateway", "signType", "UAA", "realName", "Third", "avatar", "a.png")).getBody();
        String login = "/api/v1/3rd/login?username=" + name + "&signType=UAA&appKey=gateway";
        // While the binding is unexpired, a third-party login returns the same token as the bind.
        assertEquals(bound.get("access_token"), call(HttpMethod.GET, login, null, null).getBody().get("access_token"));

        // Writes the epoch as the expiry straight into the table, so the next login must treat the
        // binding as expired.
        jdbc.update("update sy_user_auth set expired_date = ? where identifier = ? and sign_type = 'UAA'", new Date(0), name);
        String refreshed = call(HttpMethod.GET, login, null, null).getBody().get("access_token").asText();
        // The refreshed token differs from the bound one but still names the same user.
        assertNotEquals(bound.get("access_token").asText(), refreshed);
        assertEquals(name, SecurityUtils.parseToken(refreshed).get("user_name"));

        JsonNode list = call(HttpMethod.GET, "/api/v1/3rd/" + name + "?appKey=gateway", null, null).getBody();
        assertEquals(1, list.size());
        assertEquals("UAA", list.get(0).get("signType").asText());
        call(HttpMethod.POST, "/api/v1/3rd/unbind?identifier=" + name + "&signType=UAA&appKey=gateway", null, null);
        assertEquals(0, call(HttpMethod.GET, "/api/v1/3rd/" + name + "?appKey=gateway", null, null).getBody().size());
        // A second unbind is still HTTP 200; the refusal comes only as a message in the body.
        ResponseEntity<JsonNode> unbound = call(HttpMethod.POST, "/api/v1/3rd/unbind?identifier=" + name + "&signType=UAA&appKey=gateway", null, null);
        assertEquals(HttpStatus.OK, unbound.getStatusCode());
        assertEquals("未找到绑定信息", unbound.getBody().get("message").asText());
        // Once unbound, the third-party login answers with a redirect flag instead of a token.
        assertTrue(call(HttpMethod.GET, login, null, null).getBody().get("redirect").asBoolean());
    }

    @Test
    void usersAreReadPagedSavedChangedAndDeleted() throws Exception {
        String admin = token("admin", "admin123");
        // Assumes the seeded admin is within the first 50 users.
        assertTrue(call(HttpMethod.GET, "/api/v1/users?pageSize=50", admin, null).getBody().get("content")
                .findValuesAsText("username").contains("admin"));
        assertEquals("user", call(HttpMethod.GET, "/api/v1/users/preposition?names=user&pageSize=1", admin, null)
                .getBody().get("content").get(0).get("username").asText());

        String name = unique("s");
        // The saved user comes back wrapped under "user", together with other fields.
        JsonNode saved = call(HttpMethod.POST, "/api/v1/users", admin, object("username", name, "password", "first1",
                "roleIds", new String[]{"role-USER"})).getBody();
        String id = saved.get("user").get("id").asText();
        // Single fields are changed through /{id}/{property}?value=.
        call(HttpMethod.POST, "/api/v1/users/" + id + "/realName?value=Renamed", admin, null);
        JsonNode user = call(HttpMethod.GET, "/api/v1/users/" + name, admin, null).getBody();
        assertEquals("Renamed", user.get("realName").asText());
        assertEquals("USER", user.get("userRoles").get(0).get("role").get("sn").asText());

        BlockingQueue<String> notices = new LinkedBlockingQueue<>();
        // The topic ends with the username, so only notices for this user reach the queue.
        MqttClient broker = subscriber("/cloud/account/account/account/" + name, notices);
        // try/finally destroys the MQTT client even when an assertion fails, so no connection
        // outlives the test.
        try {
            // The change is made with the new user's own token; oldPwd must match the current
            // password.
            JsonNode pwd = call(HttpMethod.POST, "/api/v1/users/pwd?oldPwd=first1&newPwd=second2", token(name, "first1"), null).getBody();
            assertTrue(pwd.get("success").asBoolean());
            // poll returns null after 5 seconds without a notice, so the test then fails on
            // contains.
            assertTrue(notices.poll(5, TimeUnit.SECONDS).contains("修改密码提醒"));
        } finally {
            broker.destroy();
        }
        assertTrue(login(name, "second2").has("access_token"));

        assertTrue(call(HttpMethod.DELETE, "/api/v1/users/" + id, admin, null).getBody().get("success").asBoolean());
        // A deleted user comes back with an empty body, read as null.
        assertEquals(null, call(HttpMethod.GET, "/api/v1/users/" + name, admin, null).getBody());
    }

    private static MqttClient subscriber(String topic, BlockingQueue<String> received) {
        MqttConnectOptions options = new MqttConnectOptions();
        options.setHost("127.0.0.1");
        options.setPort(1883);
        // A 5-second timeout and 30-second keep-alive, with retries every second, against the
        // local broker on port 1883.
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
        // Connects before returning, so the client is set up before the caller triggers the
        // notice.
        client.connect();
        return client;
    }

    @Test
    void groupsGiveTheirRolesToTheirUsers() {
        // The member is a freshly registered user with no admin role.
        String admin = token("admin", "admin123"), name = register("group1"), member = token(name, "group1");
        String userId = userId(admin, name);
        assertEquals(HttpStatus.UNAUTHORIZED, call(HttpMethod.GET, "/api/v1/users", member, null).getStatusCode());

        String group = unique("g");
        // The saved group comes back under "group"; its role-ADMIN is what later opens the users
        // list to members.
        String id = call(HttpMethod.POST, "/api/v1/group", admin, object("name", group, "roleIds", new String[]{"role-ADMIN"}))
                .getBody().get("group").get("id").asText();
        assertEquals("role-ADMIN", call(HttpMethod.GET, "/api/v1/group/" + id, admin, null).getBody().get("roles").get(0).get("id").asText());
        // search_EQ_name filters on an exact name match, so exactly one group is found.
        assertEquals(1, call(HttpMethod.GET, "/api/v1/group?search_EQ_name=" + group, admin, null).getBody().get("totalElements").asInt());
        // Posting with an existing id updates that group instead of creating a new one.
        call(HttpMethod.POST, "/api/v1/group", admin, object("id", id, "name", group + "x", "roleIds", new String[]{"role-ADMIN"}));
        assertEquals(group + "x", call(HttpMethod.GET, "/api/v1/group/" + id, admin, null).getBody().get("name").asText());

        call(HttpMethod.POST, "/api/v1/group/" + id + "/users?userIds=" + userId, admin, null);
        // The member's token is the same before and after, yet the status changes, so group roles
        // count at each request, not when the token is issued.
        assertEquals(HttpStatus.OK, call(HttpMethod.GET, "/api/v1/users", member, null).getStatusCode());
        call(HttpMethod.DELETE, "/api/v1/group/" + id + "/users?userIds=" + userId, admin, null);
        assertEquals(HttpStatus.UNAUTHORIZED, call(HttpMethod.GET, "/api/v1/users", member, null).getStatusCode());

        // userIds takes a comma-separated list; here the member and a second new user.
        call(HttpMethod.POST, "/api/v1/group/" + id + "/users?userIds=" + userId + "," + userId(admin, register("other1")), admin, null);
        // A user can be deleted while still in a group.
        assertTrue(call(HttpMethod.DELETE, "/api/v1/users/" + userId, admin, null).getBody().get("success").asBoolean());
        // A group can be deleted while it still has a member.
        assertTrue(call(HttpMethod.DELETE, "/api/v1/group/" + id, admin, null).getBody().get("success").asBoolean());
        assertEquals(null, call(HttpMethod.GET, "/api/v1/group/" + id, admin, null).getBody());
    }

    @Test
    void unitsFormATreeWithCodesByLevelAndShareTheirMenus() {
        String admin = token("admin", "admin123");
        // A parentId of "-1" makes the unit a root.
        JsonNode root = call(HttpMethod.POST, "/api/v1/unit", admin, object("name", unique("r"), "parentId", "-1")).getBody().get("unit");
        String rootId = root.get("id").asText();
        JsonNode child = call(HttpMethod.POST, "/api/v1/unit", admin, object("name", unique("c"), "parentId", rootId)).getBody().get("unit");
        String childId = child.get("id").asText();
        assertEquals(3, root.get("code").asText().length());
        // Codes grow three characters per level, and the first child gets "001": a root coded
        // "005" has a first child "005001".
        assertEquals(root.get("code").asText() + "001", child.get("code").asText());

        assertTrue(call(HttpMethod.GET, "/api/v1/unit/" + rootId, admin, null).getBody().get("hasChildren").asBoolean());
        // An empty JSON body asks for every unit's data.
        assertTrue(call(HttpMethod.POST, "/api/v1/unit/data", admin, object()).getBody().findValuesAsText("id").contains(childId));
        JsonNode tree = call(HttpMethod.GET, "/api/v1/unit/tree", admin, null).getBody();
        assertTrue(tree.findValuesAsText("id").contains(childId));
        // Any property is changed through ?property=…&value=…; here the name.
        call(HttpMethod.POST, "/api/v1/unit/" + childId + "?property=name&value=" + unique("n"), admin, null);

        // resIds is a comma-separated list of resource ids.
        call(HttpMethod.POST, "/api/v1/unit/" + rootId + "/resources?resIds=res-SYS_USER,res-SYS_GROUP", admin, null);
        assertEquals(2, call(HttpMethod.GET, "/api/v1/unit/" + rootId, admin, null).getBody().get("resources").size());
        // The count of 2 matches the two resources just given to the root.
        assertEquals(2, call(HttpMethod.POST, "/api/v1/unit/" + childId + "/parent", admin, null).getBody().get("count").asInt());
        call(HttpMethod.POST, "/api/v1/unit/" + rootId + "/resources?resIds=res-SYS_UNIT", admin, null);
        // _count is 1 because the root has one child.
        assertEquals(1, call(HttpMethod.POST, "/api/v1/unit/" + rootId + "/child", admin, null).getBody().get("_count").asInt());
        // The child ends with three resources: the two taken from its parent plus SYS_UNIT.
        assertEquals(3, call(HttpMethod.GET, "/api/v1/unit/" + childId, admin, null).getBody().get("resources").size());

        // The child goes first; deleting the root while it has a child is refused, as a later test
        // shows.
        assertTrue(call(HttpMethod.DELETE, "/api/v1/unit/" + childId, admin, null).getBody().get("success").asBoolean());
        assertFalse(call(HttpMethod.GET, "/api/v1/unit/" + rootId, admin, null).getBody().get("hasChildren").asBoolean());
        assertTrue(call(HttpMethod.DELETE, "/api/v1/unit/" + rootId, admin, null).getBody().get("success").asBoolean());
    }

    @Test
    void theResourceCacheIsFilledAtStartAndRefreshedAndLogsReachTheStream() {
        // The static helper reads the cache the running service filled, and the admin entry was
        // dropped before the service started.
        assertTrue(UserResCacheHelper.getList("admin").stream().anyMatch(res -> "SYS_USER".equals(res.getSn())));

        String admin = token("admin", "admin123"), name = register("cache1");
        call(HttpMethod.GET, "/api/v1/getUserInfo?identifier=" + name, admin, null);
        // Asking for a user's info puts that user's entry in the cache.
        assertTrue(UserResCacheHelper.has(name));

        // declareQueue() with no name makes a broker-named queue; binding it with "#" to the topic
        // exchange catches every routing key.
        Queue queue = amqp.declareQueue();
        amqp.declareBinding(BindingBuilder.bind(queue).to(new TopicExchange("bravara-log")).with("#"));
        // The registration must happen after the binding, or its log message is routed nowhere
        // this queue sees.
        String logged = register("cache2");
        // Waits up to 5000 ms; null means no log message arrived.
        Message log = rabbit.receive(queue.getName(), 5000);
        assertNotNull(log);
        assertTrue(new String(log.getBody()).contains(logged));
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    void loginRefusesAWrongPasswordADisabledAndAnUnknownUser() {
        String admin = token("admin", "admin123"), name = register("right1");
        assertEquals("密码有误，请重新输入", login(name, "wrong").get("message").asText());
        // Disables the account through its enabled property, so the same correct password is then
        // refused.
        call(HttpMethod.POST, "/api/v1/users/" + userId(admin, name) + "/enabled?value=false", admin, null);
        assertEquals("账户已禁用", login(name, "right1").get("message").asText());
        assertEquals("未注册账号", login(unique("x"), "right1").get("message").asText());
    }

    @Test
    void registrationAndResetRefuseTakenNamesAdminsAndUsersWithoutEmail() {
        String name = register("taken1");
        // asBoolean(true) treats a missing success as true, so only an explicit false passes.
        assertFalse(call(HttpMethod.POST, "/api/v1/login/register", null, form("identifier", name, "password", "other1"))
                .getBody().get("success").asBoolean(true));
        // The original password still works, so the duplicate registration changed nothing.
        assertTrue(login(name, "taken1").has("access_token"));

        assertEquals("禁止重置超级管理员密码", call(HttpMethod.POST, "/api/v1/login/password/reset", null,
                form("identifier", "admin", "redirectUri", "http://localhost")).getBody().get("message").asText());
        assertEquals("未绑定邮箱，无法使用找回密码功能", call(HttpMethod.POST, "/api/v1/login/password/reset", null,
                form("identifier", name, "redirectUri", "http://localhost")).getBody().get("message").asText());
        // Both refused resets left the password as it was.
        assertTrue(login(name, "taken1").has("access_token"));
    }

    @Test
    void buttonsPasswordsQrCodesNamesAndUnitsRefuseWhatTheRulesForbid() throws Exception {
        String user = token("user", "user123"), admin = token("admin", "admin123");
        ResponseEntity<JsonNode> anonymous = call(HttpMethod.GET, "/api/v1/users", null, null);
        assertEquals(HttpStatus.UNAUTHORIZED, anonymous.getStatusCode());
        assertEquals("非授信凭证", anonymous.getBody().get("message").asText());
        assertEquals(HttpStatus.UNAUTHORIZED, call(HttpMethod.POST, "/api/v1/users", user, object("username", unique("n"), "password", "p")).getStatusCode());
        // The group "none" does not exist, yet the answer is 401, so authorization is checked
        // before the lookup.
        assertEquals(HttpStatus.UNAUTHORIZED, call(HttpMethod.DELETE, "/api/v1/group/none", user, null).getStatusCode());
        assertEquals(HttpStatus.UNAUTHORIZED, call(HttpMethod.GET, "/api/v1/unit/tree", user, null).getStatusCode());
        assertEquals("原密码输入错误", call(HttpMethod.POST, "/api/v1/users/pwd?oldPwd=wrong&newPwd=x", user, null).getBody().get("message").asText());
        // A QR code naming a user who was never created is refused with the same invalid-code
        // message.
        assertEquals("无效二维码", call(HttpMethod.POST, "/api/v1/login/qrcode", null,
                form("base64Image", QrCodeUtils.base64Encode(unique("nobody")))).getBody().get("message").asText());

        String group = unique("g");
        call(HttpMethod.POST, "/api/v1/group", admin, object("name", group));
        // A second group with the same name is answered with 400.
        assertEquals(HttpStatus.BAD_REQUEST, call(HttpMethod.POST, "/api/v1/group", admin, object("name", group)).getStatusCode());

        String rootId = call(HttpMethod.POST, "/api/v1/unit", admin, object("name", unique("r"), "parentId", "-1")).getBody().get("unit").get("id").asText();
        call(HttpMethod.POST, "/api/v1/unit", admin, object("name", unique("c"), "parentId", rootId));
        assertEquals("请先删除下级组织", call(HttpMethod.DELETE, "/api/v1/unit/" + rootId, admin, null).getBody().get("message").asText());
        String systemId = call(HttpMethod.POST, "/api/v1/unit", admin, object("name", unique("s"), "parentId", "-1")).getBody().get("unit").get("id").asText();
        // Sets the unit's system flag through the generic property update, which makes it
        // undeletable.
        call(HttpMethod.POST, "/api/v1/unit/" + systemId + "?property=system&value=true", admin, null);
        assertEquals("系统内置组织禁止删除", call(HttpMethod.DELETE, "/api/v1/unit/" + systemId, admin, null).getBody().get("message").asText());
    }
}

/*
 * Sends one message through HandlerContext to a handler chosen by type. One handler is an SMS
 * handler that records what it gets. The other is the email handler, which renders a FreeMarker
 * template and sends it over SMTP to an in-process GreenMail server. Both are registered as beans
 * in a Spring context that is handed to HandlerContext before anything is dispatched.
 */
package com.bravara.cloud.core.handler;

import com.bravara.cloud.core.context.HandlerContext;
import com.bravara.cloud.dto.message.SendMessage;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.servlet.view.freemarker.FreeMarkerConfigurer;

import static org.assertj.core.api.Assertions.assertThat;

class HandlerChainTest {

    static class SmsHandler extends BaseHandler {
        /**
         * Collects every message passed to handle, for the final assertion.
         */
        final List<Object> received = new ArrayList<>();

        SmsHandler() {
            super(Type.SEND_SMS);
        }

        @Override
        public void handle(Object message) {
            received.add(message);
        }
    }

    @Test
    void contextDispatchesByTypeAndEmailHandlerSendsTheRenderedLayout() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the mail sender.
        GreenMail greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        try {
            JavaMailSenderImpl mailSender = new JavaMailSenderImpl();
            mailSender.setHost("127.0.0.1");
            mailSender.setPort(greenMail.getSmtp().getPort());
            FreeMarkerConfigurer freeMarker = new FreeMarkerConfigurer();
            freeMarker.setTemplateLoaderPath("classpath:/templates/");
            // Outside a Spring container nothing calls this, and the FreeMarker configuration the
            // email handler needs is built here.
            freeMarker.afterPropertiesSet();
            BaseEmailHandler email = new BaseEmailHandler(mailSender, freeMarker);
            // The constructor does not set this field, so the test writes it directly.
            ReflectionTestUtils.setField(email, "mailFrom", "noreply@bravara.local");
            SmsHandler sms = new SmsHandler();

            GenericApplicationContext context = new GenericApplicationContext();
            context.registerBean("email", BaseEmailHandler.class, () -> email);
            context.registerBean("sms", SmsHandler.class, () -> sms);
            // Refreshed before it is handed over, so the handler beans can be looked up.
            context.refresh();
            // getHandler is then called statically, so the context given to this new instance is
            // shared.
            new HandlerContext().setApplicationContext(context);

            SendMessage message = new SendMessage().setSubject("密码重置").setTo(new String[]{"alice@bravara.local"})
                    .setContent("新密码：abc123").setRedirectUri("http://localhost/login").setRedirectText("前往登录");
            HandlerContext.getHandler().proceed(BaseHandler.Type.SEND_SMS, message);
            HandlerContext.getHandler().proceed(BaseHandler.Type.SEND_EMAIL, message);
            // No handler of this type is registered, and the test expects the call to send nothing
            // and not fail.
            HandlerContext.getHandler().proceed(BaseHandler.Type.ALARM_TIMEOUT, message);

            assertThat(sms.received).containsExactly(message);
            MimeMessage[] mails = greenMail.getReceivedMessages();
            assertThat(mails).hasSize(1);
            assertThat(mails[0].getSubject()).isEqualTo("密码重置");
            String body = GreenMailUtil.getBody(mails[0]);
            // The redirect link shows that the body is the rendered layout and not just the raw
            // content.
            assertThat(body).contains("http://localhost/login");
            context.close();
        } finally {
            // Stopped in finally so the SMTP port is freed even when an assertion fails.
            greenMail.stop();
        }
    }
}

/*
 * Handles SEND_EMAIL messages in the handler chain. It renders one FreeMarker layout with the
 * message content and redirect link, then sends the result as HTML mail through the injected
 * JavaMailSender. The template is loaded once in the constructor, so an unreadable layout fails
 * bean creation with a ServiceException. Failures while building, rendering or sending are also
 * rethrown as ServiceException.
 */
package com.bravara.cloud.core.handler;

import com.bravara.cloud.dto.message.SendMessage;
import com.bravara.cloud.exception.ServiceException;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.ui.freemarker.FreeMarkerTemplateUtils;
import org.springframework.web.servlet.view.freemarker.FreeMarkerConfigurer;

/**
 * 处理邮件请求
 */
public class BaseEmailHandler extends BaseHandler {
    private static final Logger log = LoggerFactory.getLogger(BaseEmailHandler.class);

    protected final JavaMailSender mailSender;
    protected final Template template;
    /**
     * Sender address; when the property is unset it defaults to empty.
     */
    @Value("${spring.mail.properties.mail.from:}")
    protected String mailFrom;

    public BaseEmailHandler(JavaMailSender mailSender, FreeMarkerConfigurer configurer) {
        super(Type.SEND_EMAIL);
        this.mailSender = mailSender;
        try {
            this.template = configurer.getConfiguration().getTemplate("layout/email.ftl");
        } catch (IOException e) {
            throw new ServiceException("默认邮件模板异常：" + e.getMessage());
        }
    }

    @Override
    public void handle(Object message) {
        log.debug("Ready to send mail...");

        // The message must be a SendMessage; any other type fails here with a ClassCastException
        // before anything is sent.
        SendMessage sendMessage = (SendMessage) message;
        MimeMessage mimeMessage = mailSender.createMimeMessage();
        try {
            // true requests a multipart message, which the helper needs for an HTML body.
            MimeMessageHelper helper = new MimeMessageHelper(mimeMessage, true);
            helper.setFrom(mailFrom);
            helper.setTo(sendMessage.getTo());
            helper.setSubject(sendMessage.getSubject());

            // These model keys must match the variable names used in layout/email.ftl.
            Map<String, Object> model = new HashMap<>();
            model.put("message", sendMessage.getContent());
            model.put("redirectUri", sendMessage.getRedirectUri());
            model.put("redirectText", sendMessage.getRedirectText());
            // The second argument marks the rendered text as HTML rather than plain text.
            helper.setText(FreeMarkerTemplateUtils.processTemplateIntoString(template, model), true);

            mailSender.send(mimeMessage);
            log.debug("The email has been sent successfully");
        } catch (MessagingException | IOException | TemplateException e) {
            throw new ServiceException("邮件发送异常：" + e.getMessage());
        }
    }
}
